package tv.lumen.browse.data.moviesapi

import android.util.Log
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import tv.lumen.browse.core.CrashLogger
import tv.lumen.browse.core.IPv4FirstDns
import tv.lumen.browse.data.PlaybackSource
import tv.lumen.browse.data.normalizeStreamResolution

internal class MoviesApiClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(18, TimeUnit.SECONDS)
        .followRedirects(true)
        .build(),
) {

    /** Last error recorded by [fetchText] on this thread, as `detail@host`
     *  (or just `detail` when the host can't be parsed). Used to enrich
     *  `src_fail` log events. */
    private val lastHttpErr = java.lang.ThreadLocal<String>()

    private fun recordHttpErr(url: String, detail: String) {
        val host = runCatching { java.net.URI(url).host ?: "" }.getOrDefault("")
        lastHttpErr.set(if (host.isNotBlank()) "$detail@$host" else detail)
    }

    /**
     * Resolve every playback quality available for a movie/episode.
     *
     * Returns an empty list when nothing can be resolved.
     *
     * Positive [season] and [episode] mean a TV episode; anything else
     * means a movie. Up to four HLS URLs from the API's `stream_urls[]`
     * are probed, the one with the highest rendition ladder is kept, and
     * each of its `#EXT-X-STREAM-INF:RESOLUTION=WxH` renditions is exposed
     * as its own [PlaybackSource] entry.
     */
    suspend fun playSources(
        tmdbId: Int,
        season: Int,
        episode: Int,
        /** Language the stream is expected to be in; checked against the
         *  API's `file_name` and the playlist. Defaults to "en". */
        expectedLanguage: String = "en",
    ): List<PlaybackSource> = withContext(Dispatchers.IO) {
        if (tmdbId <= 0) return@withContext emptyList()
        // Reset on every call so a stale error from a previous tmdb id
        // doesn't bleed into this call's tag.
        lastHttpErr.set("")

        val query = if (season > 0 && episode > 0) {
            "tmdb=$tmdbId&type=tv&season=$season&episode=$episode"
        } else {
            "tmdb=$tmdbId&type=movie"
        }
        val apiUrl = "$STREAM_API?$query"
        val apiJson = fetchJson(apiUrl) ?: run {
            val reason = lastHttpErr.get()
            CrashLogger.logEvent("src_fail", "moviesapi($tmdbId): api ${reason ?: ""}")
            return@withContext emptyList()
        }

        // Accept status_code as either the string "200" or the number 200.
        val status = apiJson.optString("status_code").trim()
        if (status != "200" && apiJson.optInt("status_code") != 200) {
            Log.w(TAG, "status≠200 tmdb=$tmdbId")
            CrashLogger.logEvent("src_fail", "moviesapi($tmdbId): status=${apiJson.optString("status_code")}")
            return@withContext emptyList()
        }

        val data = apiJson.optJSONObject("data") ?: return@withContext emptyList()

        // ── Language pre-filter ─────────────────────────────────────────
        // Reject titles whose `file_name` doesn't fit the expected language
        // before any playlist is fetched.
        val fileName = data.optString("file_name").trim()
        if (fileName.isNotBlank() && !tv.lumen.browse.data.StreamLanguageCheck
                .isServerNameCompatible(fileName, expectedLanguage)) {
            Log.w(
                TAG,
                "file_name language mismatch tmdb=$tmdbId file=$fileName expected=$expectedLanguage",
            )
            CrashLogger.logEvent("src_fail", "moviesapi($tmdbId): lang_mismatch($expectedLanguage)")
            return@withContext emptyList()
        }

        val streamUrls = data.optJSONArray("stream_urls")
            ?: return@withContext emptyList<PlaybackSource>().also {
                CrashLogger.logEvent("src_fail", "moviesapi($tmdbId): no_stream_urls")
            }

        // Keep only HLS URLs.
        val candidateUrls = buildList {
            for (i in 0 until streamUrls.length()) {
                val u = streamUrls.optString(i).trim()
                if (!u.contains(".m3u8", ignoreCase = true)) continue
                add(u)
            }
        }
        if (candidateUrls.isEmpty()) {
            Log.w(TAG, "no HLS urls tmdb=$tmdbId")
            return@withContext emptyList()
        }

        // Probe up to four edges and keep the one whose ladder peaks highest.
        var best: ResolvedMaster? = null
        for (u in candidateUrls.take(4)) {
            val res = resolveMaster(u, expectedLanguage) ?: continue
            if (best == null || res.maxHeight > best.maxHeight) best = res
        }
        val chosen = best ?: return@withContext emptyList()
        buildQualityMenu(
            chosen.masterUrl, chosen.variants, chosen.maxHeight,
            tmdbId, season, episode,
        )
    }

    private data class ResolvedMaster(
        val masterUrl: String,
        val variants: List<Pair<Int, String>>,
        val maxHeight: Int,
    )

    /** Fetch + validate one edge URL and return it as a [ResolvedMaster]
     *  (all variants + the ladder's peak height), or null if the edge is
     *  dead, not an HLS playlist, fails the language gate, or has no
     *  usable variants. Separated so every candidate edge can be scored
     *  and the best one kept. */
    private fun resolveMaster(masterUrl: String, expectedLanguage: String): ResolvedMaster? {
        val text = fetchText(masterUrl, withOriginHeader = false) ?: return null
        if (!text.contains("#EXTM3U", ignoreCase = true) && !text.contains("#EXT")) return null
        if (!tv.lumen.browse.data.StreamLanguageCheck
                .isPlaylistLanguageCompatible(text, expectedLanguage)) return null
        val variants = parseVariants(text, masterUrl)
        val top = variants.maxOfOrNull { it.first } ?: return null
        return ResolvedMaster(masterUrl, variants, top)
    }

    /** Expand a proven master playlist into its quality menu:
     *  ▸ Auto (the master itself → adaptive ladder), then every distinct
     *  variant height, descending. Without variants the master is listed
     *  once more at [maxHeight]. */
    private fun buildQualityMenu(
        masterUrl: String, variants: List<Pair<Int, String>>, maxHeight: Int,
        tmdbId: Int, season: Int, episode: Int,
    ): List<PlaybackSource> {
        val headers = streamHeaders()
        // Distinct heights, descending.
        val rungs = variants.distinctBy { it.first }.sortedByDescending { it.first }
            .ifEmpty { listOf(maxHeight to masterUrl) }
        val list = mutableListOf<PlaybackSource>()
        // 1 ▸ Auto — the master playlist itself (ABR), the implicit default.
        list += PlaybackSource(
            url = masterUrl,
            format = "HLS",
            height = maxHeight,
            codec = "",
            durationSeconds = 0,
            streamId = "moviesapi-$tmdbId-$season-$episode-auto",
            headers = headers,
            provider = "moviesapi",
            adaptive = true,
        )
        // 2 ▸ Every explicit variant, highest first.
        for ((height, url) in rungs) {
            val finalUrl = url.ifBlank { masterUrl }
            list += PlaybackSource(
                url = finalUrl,
                format = "HLS",
                height = height,
                codec = "",
                durationSeconds = 0,
                streamId = "moviesapi-$tmdbId-$season-$episode-${height}p",
                headers = headers,
                provider = "moviesapi",
                adaptive = false,
            )
        }
        Log.i(TAG, "ok tmdb=$tmdbId se=$season ep=$episode max=${maxHeight}p " +
            "rungs=${rungs.map { it.first }}")
        return list
    }


    // ─── HTTP helpers ───────────────────────────────────────────────────────

    private fun fetchJson(url: String): JSONObject? {
        val body = fetchText(url, withOriginHeader = true) ?: return null
        return runCatching { JSONObject(body) }.getOrNull()
    }

    private fun fetchText(url: String, withOriginHeader: Boolean): String? {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json, application/vnd.apple.mpegurl, */*")
            .header("Referer", "$PLAYER/")
            .apply { if (withOriginHeader) header("Origin", PLAYER) }
            .get()
            .build()
        return try {
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    recordHttpErr(url, "HTTP ${resp.code}")
                    Log.w(TAG, "HTTP ${resp.code} for $url")
                    return null
                }
                body.takeIf { it.isNotBlank() }
            }
        } catch (e: Throwable) {
            recordHttpErr(url, e.javaClass.simpleName)
            Log.w(TAG, "request error for $url: $e")
            null
        }
    }

    // ─── HLS parsing ────────────────────────────────────────────────────────

    private fun parseVariants(playlist: String, masterUrl: String): List<Pair<Int, String>> {
        val out = mutableListOf<Pair<Int, String>>()
        val lines = playlist.lineSequence().map { it.trim() }.toList()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (line.startsWith("#EXT-X-STREAM-INF", ignoreCase = true)) {
                val width = VARIANT_RES_RE.find(line)?.groupValues?.getOrNull(1)?.toIntOrNull()
                val height = VARIANT_RES_RE.find(line)?.groupValues?.getOrNull(2)?.toIntOrNull()
                val normalized = normalizeStreamResolution(width, height)
                val url = lines.getOrNull(i + 1).orEmpty()
                if (normalized != null && normalized in 1..1080 && url.isNotBlank() && !url.startsWith("#")) {
                    out += normalized to absolutize(masterUrl, url)
                    i += 2
                    continue
                }
            }
            i += 1
        }
        return out
    }

    private fun absolutize(masterUrl: String, maybeRelative: String): String {
        if (maybeRelative.startsWith("http://") || maybeRelative.startsWith("https://")) {
            return maybeRelative
        }
        return runCatching { URI(masterUrl).resolve(maybeRelative).toString() }
            .getOrDefault(maybeRelative)
    }

    /** Headers sent along with segment requests for MoviesAPI streams. */
    private fun streamHeaders(): Map<String, String> = mapOf(
        "Referer" to "$PLAYER/",
        "Accept" to "*/*",
    )

    private companion object {
        const val TAG = "LumenMoviesApi"
        const val STREAM_API = "https://streamdata.vaplayer.ru/api.php"
        const val PLAYER = "https://nextgencloudfabric.com"
        const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/150.0.0.0 Safari/537.36"
        val VARIANT_RES_RE =
            Regex("""RESOLUTION=(\d+)x(\d+)""", RegexOption.IGNORE_CASE)
        val VARIANT_HEIGHT_RE =
            Regex("""RESOLUTION=\d+x(\d+)""", RegexOption.IGNORE_CASE)
    }
}
