/*
 * Looks up one title on the vidrock API and turns the answer into playable sources or caption
 * tracks. Both public methods go through apiUrl and fetchJson to the same endpoint, and each call
 * makes its own request, so the response is not shared. Every network and parse failure becomes
 * null or an empty list instead of an exception. For playback, each source entry is checked in
 * turn: server name, master URL, playlist marker, playlist language, then variant parsing. The
 * first master that passes every check gives the result, and all remaining entries are ignored.
 */
package tv.lumen.browse.data.vidrock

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
import tv.lumen.browse.data.Caption
import tv.lumen.browse.data.PlaybackSource
import tv.lumen.browse.data.ProviderVidrock
import tv.lumen.browse.data.StreamLanguageCheck
import tv.lumen.browse.data.normalizeStreamResolution

/**
 * Resolves movie and TV streams from the vidrock.net JSON API, keyed by TMDB id.
 *
 * [playSources] reads the `sources` of `/api/movie/{tmdb}` (or `/api/tv/{tmdb}/{season}/{episode}`),
 * keeps the `.m3u8` masters whose server name suits the expected language, and builds a quality
 * menu (Auto + one entry per rung) from the first master that resolves. [captions] reads the
 * `subtitles` of the same response.
 */
class VidrockClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(18, TimeUnit.SECONDS)
        .followRedirects(true)
        .build(),
) {
    suspend fun playSources(
        tmdbId: Int,
        season: Int,
        episode: Int,
        expectedLanguage: String = "en",
    ): List<PlaybackSource> = withContext(Dispatchers.IO) {
        // Ids of zero or below return early, with no request and no log event.
        if (tmdbId <= 0) return@withContext emptyList()
        val json = fetchJson(apiUrl(tmdbId, season, episode)) ?: run {
            CrashLogger.logEvent("src_fail", "vidrock($tmdbId): api")
            return@withContext emptyList()
        }
        val sources = json.optJSONArray("sources") ?: return@withContext emptyList()
        for (i in 0 until sources.length()) {
            val o = sources.optJSONObject(i) ?: continue
            val server = o.optString("server").trim()
            // A blank server name skips the language-by-name check, so only named servers can be
            // rejected here.
            if (server.isNotBlank() && !StreamLanguageCheck.isServerNameCompatible(server, expectedLanguage)) continue
            val master = o.optString("url").trim()
            if (!master.contains(".m3u8", ignoreCase = true)) continue
            val body = fetchText(master) ?: continue
            // Drops bodies that are not HLS playlists, such as an HTML error page sent with a 200
            // status.
            if (!body.contains("#EXTM3U")) continue
            if (!StreamLanguageCheck.isPlaylistLanguageCompatible(body, expectedLanguage)) continue
            // Distinct heights, tallest first; the first usable master wins.
            val rungs = parseVariants(body, master).distinctBy { it.first }.sortedByDescending { it.first }
            // A master whose rungs were all filtered out, for example all above 1080, falls
            // through to the next source.
            val maxHeight = rungs.firstOrNull()?.first ?: continue
            Log.i(TAG, "ok tmdb=$tmdbId se=$season ep=$episode max=${maxHeight}p")
            // Example: rungs 1080, 720 and 480 give four entries. The first is an adaptive one
            // that points at the master and reports 1080, followed by fixed 1080p, 720p and 480p
            // entries.
            return@withContext buildList {
                add(source(master, maxHeight, "vidrock-$tmdbId-$season-$episode-auto", true))
                for ((height, url) in rungs) {
                    add(source(url, height, "vidrock-$tmdbId-$season-$episode-${height}p", false))
                }
            }
        }
        // Reached when the sources array is empty or no entry passed the checks; a missing array
        // returns earlier without this log.
        CrashLogger.logEvent("src_fail", "vidrock($tmdbId): no_variants")
        emptyList()
    }

    suspend fun captions(tmdbId: Int, season: Int, episode: Int): List<Caption> =
        withContext(Dispatchers.IO) {
            if (tmdbId <= 0) return@withContext emptyList()
            val json = fetchJson(apiUrl(tmdbId, season, episode)) ?: return@withContext emptyList()
            val subs = json.optJSONArray("subtitles") ?: return@withContext emptyList()
            buildList {
                for (i in 0 until subs.length()) {
                    val sub = subs.optJSONObject(i) ?: continue
                    val url = sub.optString("file").trim()
                    if (url.isBlank()) continue
                    val label = sub.optString("label").trim().ifBlank { "Unknown" }
                    // With no lang, the first word of the label is used, so "English SDH" becomes
                    // "english" and the default label gives "unknown".
                    val lang = sub.optString("lang").trim().ifBlank { label.substringBefore(' ').lowercase() }
                    // The id uses the array index, so skipped entries leave gaps in the numbering.
                    add(Caption(id = "vidrock-$tmdbId-$i", language = lang, label = label, url = url, headers = streamHeaders))
                }
            }
        }

    /**
     * Both season and episode must be positive for the TV path; season 1 with episode 0 falls back
     * to the movie path.
     */
    private fun apiUrl(tmdbId: Int, season: Int, episode: Int): String =
        if (season > 0 && episode > 0) "$BASE/api/tv/$tmdbId/$season/$episode" else "$BASE/api/movie/$tmdbId"

    private fun source(url: String, height: Int, id: String, auto: Boolean) = PlaybackSource(
        url = url,
        format = "HLS",
        height = height,
        codec = "",
        durationSeconds = 0,
        streamId = id,
        headers = streamHeaders,
        provider = ProviderVidrock,
        adaptive = auto,
    )

    /**
     * Invalid JSON gives null, the same as a failed request.
     */
    private fun fetchJson(url: String): JSONObject? =
        fetchText(url)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Null comes back on a non-2xx status, a blank body, or any thrown error such as a timeout.
     */
    private fun fetchText(url: String): String? {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Referer", "$BASE/")
            .header("Origin", BASE)
            .get()
            .build()
        return runCatching {
            // use closes the response on every path, including the error branch.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "HTTP ${resp.code} for $url")
                    null
                } else resp.body?.string()?.ifBlank { null }
            }
        }.getOrElse {
            Log.w(TAG, "request error for $url: $it")
            null
        }
    }

    // Every `#EXT-X-STREAM-INF` rung of height 1..1080 with its absolute URL.
    private fun parseVariants(playlist: String, masterUrl: String): List<Pair<Int, String>> {
        val lines = playlist.lineSequence().map { it.trim() }.toList()
        return lines.indices.mapNotNull { i ->
            if (!lines[i].startsWith("#EXT-X-STREAM-INF", ignoreCase = true)) return@mapNotNull null
            val m = VARIANT_RES_RE.find(lines[i])
            // A line without a RESOLUTION attribute passes nulls for both width and height.
            val height = normalizeStreamResolution(m?.groupValues?.get(1)?.toIntOrNull(), m?.groupValues?.get(2)?.toIntOrNull())
            val next = lines.getOrNull(i + 1).orEmpty()
            // A rung is kept only when the next line is a URI line rather than another tag.
            if (height == null || height !in 1..1080 || next.isBlank() || next.startsWith("#")) return@mapNotNull null
            height to runCatching { URI(masterUrl).resolve(next).toString() }.getOrDefault(next)
        }
    }

    private companion object {
        const val TAG = "LumenVidrock"
        const val BASE = "https://vidrock.net"
        const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/150.0.0.0 Safari/537.36"
        /**
         * Group 1 is the width and group 2 the height.
         */
        val VARIANT_RES_RE = Regex("""RESOLUTION=(\d+)x(\d+)""", RegexOption.IGNORE_CASE)
        /**
         * Sources and captions carry the same Referer and Origin that fetchText sends, but not its
         * User-Agent.
         */
        val streamHeaders = mapOf("Referer" to "$BASE/", "Origin" to BASE, "Accept" to "*/*")
    }
}
