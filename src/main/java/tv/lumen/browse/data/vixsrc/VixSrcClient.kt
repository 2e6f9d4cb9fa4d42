/*
 * Resolves a TMDB movie or episode into HLS playback sources from VixSrc. `playSources` fetches
 * the API's embed path and then the embed page, which supplies a token, an expiry and the playlist
 * URLs. It downloads each playlist, checks its audio language, and keeps the one whose variants
 * reach the greatest height. All requests go through `fetchText`, which records its last failure
 * in a per-thread slot that the failure logs read. `isAvailable` is a quicker check that makes
 * only the API call, using the short-timeout `probeHttp` client.
 */
package tv.lumen.browse.data.vixsrc

import android.util.Log
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.core.CrashLogger
import tv.lumen.browse.core.IPv4FirstDns
import tv.lumen.browse.data.PlaybackSource
import tv.lumen.browse.data.StreamLanguageCheck
import tv.lumen.browse.data.normalizeStreamResolution

/**
 * Client del provider **VixSrc** (`vixsrc.to`).
 *
 * Flusso:
 *  1. `GET https://vixsrc.to/api/movie/{tmdbId}` (o `/api/tv/{tmdbId}/{season}/{episode}`)  →  `{ "src": "<path embed>" }`
 *  2. `GET https://vixsrc.to<src>` → pagina che contiene `token`, `expires` e gli URL dei playlist.
 *  3. Il playlist è `{url}?...&token=...&expires=...`, provato prima con `&h=1` se la pagina
 *     non imposta `window.canPlayFHD = false`.
 */
class VixSrcClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(18, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
) {
    /**
     * Returns an empty list on any failure. Otherwise it returns one adaptive source followed by
     * one fixed source per distinct variant height, tallest first. Every entry shares the same
     * chosen playlist URL and headers.
     */
    suspend fun playSources(
        tmdbId: Int,
        season: Int,
        episode: Int,
        expectedLanguage: String = "en"
    ): List<PlaybackSource> = withContext(Dispatchers.IO) {
        // The error slot is cleared before any request, so the failure logs below only show errors
        // from this call.
        if (tmdbId <= 0) return@withContext emptyList()
        lastHttpErr.set("")

        // A season and an episode both above zero select the TV endpoint. Any other values fall
        // back to the movie endpoint.
        val apiUrl = if (season > 0 && episode > 0) {
            "$BASE/api/tv/$tmdbId/$season/$episode"
        } else {
            "$BASE/api/movie/$tmdbId"
        }
        val embedPath = fetchEmbedPath(apiUrl) ?: run {
            val err = lastHttpErr.get().orEmpty()
            CrashLogger.logEvent("src_fail", "vixsrc($tmdbId): api $err")
            return@withContext emptyList()
        }
        val embedUrl = "$BASE$embedPath"

        val embedHtml = fetchText(embedUrl) ?: run {
            val err = lastHttpErr.get().orEmpty()
            CrashLogger.logEvent("src_fail", "vixsrc($tmdbId): embed $err")
            return@withContext emptyList()
        }
        val token = TOKEN_RE.find(embedHtml)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        val expires = EXPIRES_RE.find(embedHtml)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        if (token.isBlank() || expires.isBlank()) {
            Log.w(TAG, "token extract failed for tmdb=$tmdbId")
            CrashLogger.logEvent("src_fail", "vixsrc($tmdbId): token_missing")
            return@withContext emptyList()
        }
        // `expires` is read as epoch seconds. A token with 30 s left fails the 60 s margin. An
        // unparsable value becomes 0, which also counts as expired.
        val expiresAt = expires.toLongOrNull() ?: 0L
        if (expiresAt * 1000 - 60_000 < System.currentTimeMillis()) {
            Log.w(TAG, "token expired for tmdb=$tmdbId")
            return@withContext emptyList()
        }

        // The linked set keeps insertion order and drops duplicates, so a URL found both in
        // `window.streams` and by `PLAYLIST_RE` is fetched once.
        val playlistUrls = linkedSetOf<String>()
        STREAMS_RE.find(embedHtml)?.groupValues?.getOrNull(1)?.let { raw ->
            runCatching {
                val arr = JSONArray(raw)
                val entries = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) }
                // Descending on a boolean puts entries marked active, whether as `true` or as `1`,
                // ahead of the rest. Their playlists are therefore tried first.
                val ordered = entries.sortedByDescending { obj ->
                    obj.optBoolean("active") || obj.optInt("active", 0) == 1
                }
                for (obj in ordered) {
                    val url = obj.optString("url").trim()
                    if (url.startsWith("http")) playlistUrls.add(url)
                }
            }
        }
        PLAYLIST_RE.find(embedHtml)?.groupValues?.getOrNull(1)?.trim()?.let { url ->
            if (url.startsWith("http")) playlistUrls.add(url)
        }
        if (playlistUrls.isEmpty()) {
            Log.w(TAG, "no playlist url for tmdb=$tmdbId")
            return@withContext emptyList()
        }

        // When FHD is not disabled, each playlist is tried with `&h=1` first and then plain. The
        // first non-blank body wins, and the inner loop stops.
        val fhdDisabled = Regex("""window\.canPlayFHD\s*=\s*false""").containsMatchIn(embedHtml)
        var bestUrl = ""
        var bestMax = 0
        var bestBody = ""

        for (rawUrl in playlistUrls) {
            val sep = if (rawUrl.contains('?')) '&' else '?'
            val base = "$rawUrl${sep}token=$token&expires=$expires"
            val urls = if (!fhdDisabled) listOf("$base&h=1", base) else listOf(base)
            for (url in urls) {
                val body = fetchText(url, extraHeaders = mapOf("Referer" to apiUrl)) ?: continue
                if (body.isBlank()) continue
                val expectedNormalized = StreamLanguageCheck.normalizeLang(expectedLanguage.ifBlank { "en" })
                // Italian is exempt from the audio-track check. For any other language, a playlist
                // without that track is dropped. The `break` also skips its plain retry.
                if (expectedNormalized.isNotBlank() && expectedNormalized != "it") {
                    val audioLangs = StreamLanguageCheck.extractHlsAudioLanguages(body)
                    if (!audioLangs.contains(expectedNormalized)) {
                        Log.w(
                            TAG,
                            "skipping VixSrc tmdb=$tmdbId se=$season ep=$episode: " +
                                "wantLang=$expectedNormalized audioTracks=$audioLangs"
                        )
                        lastHttpErr.set("lang_mismatch(want=$expectedNormalized,tracks=$audioLangs)")
                        break
                    }
                }
                val rungs = parseVariants(body, url)
                val maxH = rungs.maxOfOrNull { it.first } ?: 0
                Log.i(TAG, "candidate max=${maxH}p rungs=${rungs.map { it.first }}")
                // Only a strictly greater height replaces the current best, so on a tie the
                // earlier playlist is kept. For example, 720 then 1080 picks the second; 1080 then
                // 1080 keeps the first.
                if (maxH > bestMax) {
                    bestMax = maxH
                    bestUrl = url
                    bestBody = body
                }
                break
            }
        }

        // This is reached when every fetch failed, every playlist failed the language check, or no
        // variant had a usable height. The recorded error tells these cases apart.
        if (bestMax <= 0 || bestUrl.isBlank()) {
            Log.w(TAG, "no variants in playlist for tmdb=$tmdbId")
            val err = lastHttpErr.get().orEmpty()
            CrashLogger.logEvent("src_fail", "vixsrc($tmdbId): no_variants $err")
            return@withContext emptyList()
        }

        val headers = mapOf(
            "Referer" to apiUrl,
            "Origin" to BASE,
            "Accept" to "*/*"
        )
        // The winning body is parsed again to get its heights. `distinctBy` keeps the first
        // variant at each height, and only the heights are used below.
        val variants = parseVariants(bestBody, bestUrl).distinctBy { it.first }.sortedByDescending { it.first }
        Log.i(TAG, "ok tmdb=$tmdbId se=$season ep=$episode max=${bestMax}p rungs=${variants.map { it.first }}")

        // The adaptive entry comes first and carries `bestMax` as its height. Stream ids are built
        // from tmdb, season and episode, with an `auto` or `{height}p` suffix.
        buildList(variants.size + 1) {
            add(
                PlaybackSource(
                    url = bestUrl,
                    format = "HLS",
                    height = bestMax,
                    codec = "",
                    durationSeconds = 0,
                    streamId = "vixsrc-$tmdbId-$season-$episode-auto",
                    headers = headers,
                    provider = "vixsrc",
                    adaptive = true
                )
            )
            for ((height, _) in variants) {
                add(
                    PlaybackSource(
                        url = bestUrl,
                        format = "HLS",
                        height = height,
                        codec = "",
                        durationSeconds = 0,
                        streamId = "vixsrc-$tmdbId-$season-$episode-${height}p",
                        headers = headers,
                        provider = "vixsrc",
                        adaptive = false
                    )
                )
            }
        }
    }

    /**
     * Probes episodes only. It reports true as soon as the API returns a non-blank `src`, without
     * loading the embed page.
     */
    suspend fun isAvailable(
        tmdbId: Int,
        season: Int,
        episode: Int
    ): Boolean = withContext(Dispatchers.IO) {
        if (tmdbId <= 0 || season <= 0 || episode <= 0) return@withContext false
        val apiUrl = "$BASE/api/tv/$tmdbId/$season/$episode"
        val embedPath = fetchEmbedPath(apiUrl, probeHttp) ?: return@withContext false
        embedPath.isNotBlank()
    }

    /**
     * Returns null on a failed request, a body that is not JSON, or a missing or blank `src`.
     */
    private fun fetchEmbedPath(apiUrl: String, client: OkHttpClient = http): String? {
        val body = fetchText(apiUrl, client = client) ?: return null
        return runCatching {
            JSONObject(body).optString("src").trim().takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    // Last HTTP error detail of the current thread, used in failure logs.
    private val lastHttpErr = ThreadLocal<String>()

    private fun recordHttpErr(url: String, detail: String) {
        val host = runCatching { URI(url).host.orEmpty() }.getOrDefault("")
        lastHttpErr.set(if (host.isNotBlank()) "$detail@$host" else detail)
    }

    /**
     * Returns null on a non-2xx status, on any exception, or on a blank body. Only the first two
     * record an error.
     */
    private fun fetchText(
        url: String,
        extraHeaders: Map<String, String> = emptyMap(),
        client: OkHttpClient = http
    ): String? {
        val b = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json, text/javascript, text/html, */*; q=0.01")
            .header("Accept-Language", "en-US,en;q=0.9")
            .header("Referer", BASE)
            .header("Origin", BASE)
            .get()
        // `header` replaces a value already set, so a caller's Referer overrides the default
        // base-URL one.
        for ((k, v) in extraHeaders) b.header(k, v)
        return runCatching {
            client.newCall(b.build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    recordHttpErr(url, "HTTP ${resp.code}")
                    Log.w(TAG, "HTTP ${resp.code} for $url")
                    return null
                }
                body.takeIf { it.isNotBlank() }
            }
        }.getOrElse {
            recordHttpErr(url, it.javaClass.simpleName)
            Log.w(TAG, "request error for $url: $it")
            null
        }
    }

    /**
     * Collects (height, absolute URL) pairs from `#EXT-X-STREAM-INF` lines. A pair is kept only if
     * the resolved height is in 1..1080 and the next line is a URI rather than a tag. After a
     * match, the URI line is skipped too.
     */
    private fun parseVariants(playlist: String, masterUrl: String): List<Pair<Int, String>> {
        val out = mutableListOf<Pair<Int, String>>()
        val lines = playlist.lineSequence().map { it.trim() }.toList()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (line.startsWith("#EXT-X-STREAM-INF", ignoreCase = true)) {
                val m = VARIANT_RES_RE.find(line)
                val w = m?.groupValues?.getOrNull(1)?.toIntOrNull()
                val h = m?.groupValues?.getOrNull(2)?.toIntOrNull()
                val resolved = normalizeStreamResolution(w, h)
                val nextUrl = lines.getOrNull(i + 1).orEmpty()
                if (resolved != null && resolved in 1..1080 && nextUrl.isNotBlank() && !nextUrl.startsWith("#")) {
                    out.add(resolved to absolutize(masterUrl, nextUrl))
                    i += 2
                    continue
                }
            }
            i++
        }
        return out
    }

    private fun absolutize(masterUrl: String, maybeRelative: String): String =
        if (maybeRelative.startsWith("http://") || maybeRelative.startsWith("https://")) {
            maybeRelative
        } else {
            runCatching { URI(masterUrl).resolve(maybeRelative).toString() }
                .getOrDefault(maybeRelative)
        }

    private companion object {
        const val TAG = "LumenVixSrc"

        const val BASE = "https://vixsrc.to"

        const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/150.0.0.0 Safari/537.36"

        /**
         * `TOKEN_RE` and `EXPIRES_RE` require a quote right after the key and a quoted value,
         * capturing up to the next quote of either kind.
         */
        val TOKEN_RE = Regex("""token["']\s*:\s*["']([^"']+)""")
        val EXPIRES_RE = Regex("""expires["']\s*:\s*["']([^"']+)""")
        /**
         * Matches only an unquoted `url:` key, and only the first one in the page.
         */
        val PLAYLIST_RE = Regex("""url\s*:\s*["']([^"']+)""")
        /**
         * The lazy match stops at the first `];`, so the captured JSON array must not contain that
         * sequence inside a string.
         */
        val STREAMS_RE = Regex(
            """window\.streams\s*=\s*(\[[\s\S]*?\]);"""
        )
        val VARIANT_RES_RE = Regex(
            """RESOLUTION=(\d+)x(\d+)""",
            RegexOption.IGNORE_CASE
        )
        val VARIANT_HEIGHT_RE = Regex(
            """RESOLUTION=\d+x(\d+)""",
            RegexOption.IGNORE_CASE
        )

        /**
         * Held in the companion, so every instance shares it. Its 2 s call limit keeps
         * availability probes from waiting on the longer limits of the main client.
         */
        private val probeHttp: OkHttpClient = OkHttpClient.Builder()
            .dns(IPv4FirstDns())
            .connectTimeout(1, TimeUnit.SECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS)
            .callTimeout(2, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
