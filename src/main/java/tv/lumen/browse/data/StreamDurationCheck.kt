/*
 * Works out how long a stream runs and whether its HLS playlist matches an expected language, so
 * callers can check a source against a catalog runtime. Runtime text is turned into seconds by
 * parseRuntimeSeconds. The probe methods use a duration a PlaybackSource already carries and fetch
 * a playlist only when something is still unknown. A master playlist is followed to its tallest
 * variant, a media playlist's EXTINF lengths are summed, and isDurationCompatible compares the
 * result. All fetches share one short-timeout client, and a failed fetch becomes duration 0 with
 * the language counted as compatible.
 */
package tv.lumen.browse.data

import android.util.Log
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.lumen.browse.core.IPv4FirstDns

/**
 * Probes HLS playlists for duration (when the provider gives none) and for language
 * compatibility, with short timeouts.
 */
object StreamDurationCheck {

    private const val TAG = "LumenStreamDur"
    private const val DEFAULT_USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/137.0.0.0 Safari/537.36"

    /** Only duration-vet titles at least this long. */
    const val MIN_EXPECTED_SECONDS = 10 * 60
    /**
     * Accepted band for actual/expected: with 100 minutes expected, anything from 75 to 150
     * minutes passes.
     */
    private const val MIN_DURATION_RATIO = 0.75
    private const val MAX_DURATION_RATIO = 1.5

    /**
     * Captures one segment length, whole or decimal, such as 6 or 6.006.
     */
    private val EXTINF_RE = Regex("""#EXTINF:\s*([0-9]+(?:\.[0-9]+)?)""", RegexOption.IGNORE_CASE)
    /**
     * RESOLUTION=1920x1080 yields 1080; NAME="720p" below is the fallback and yields 720.
     */
    private val VARIANT_HEIGHT_RE = Regex("""RESOLUTION=\d+x(\d+)""", RegexOption.IGNORE_CASE)
    private val NAME_HEIGHT_RE = Regex("""NAME="?(\d+)p?"?""", RegexOption.IGNORE_CASE)
    private val HOURS_RE = Regex("""(\d+)\s*h""", RegexOption.IGNORE_CASE)
    /**
     * In "2 h 7 m" the hours pattern takes 2 and this one takes 7; "93 min" gives 93 here.
     */
    private val MINS_RE = Regex("""(\d+)\s*m""", RegexOption.IGNORE_CASE)
    private val PLAIN_NUM_RE = Regex("""^\d+$""")

    /**
     * Connect and read each get 4 seconds, and the whole call is capped at 5.
     */
    private val probeHttp: OkHttpClient = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** Parses runtime text ("93 min", "2 h 7 m", plain minutes) to seconds, or 0 if unknown. */
    fun parseRuntimeSeconds(runtime: String): Int {
        val s = runtime.trim()
        if (s.isBlank() || s.equals("TV", ignoreCase = true)) return 0
        // A bare number means minutes: "93" gives 5580 seconds.
        if (s.matches(PLAIN_NUM_RE)) {
            val mins = s.toIntOrNull() ?: 0
            return if (mins > 0) mins * 60 else 0
        }
        val hours = HOURS_RE.find(s)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        val mins = MINS_RE.find(s)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        // "2 h 7 m" gives 127 minutes, so 7620 seconds; text with neither unit gives 0.
        val total = hours * 60 + mins
        return if (total > 0) total * 60 else 0
    }

    data class ProbeResult(
        val durationSeconds: Int,
        val languageCompatible: Boolean,
    )

    /**
     * One playlist fetch when possible: duration + playlist language compatibility.
     * With checkDuration=false only the language is probed.
     */
    fun probeSourcesDurationAndLanguage(
        sources: List<PlaybackSource>,
        checkDuration: Boolean,
        expectedLanguage: String,
    ): ProbeResult {
        if (sources.isEmpty()) return ProbeResult(0, languageCompatible = true)
        /**
         * The first positive provider duration counts as known and skips the playlist math.
         */
        val knownFromMeta = sources.firstOrNull { it.durationSeconds > 0 }?.durationSeconds ?: 0
        /**
         * A blank normalized language switches the language check off.
         */
        val langOk = StreamLanguageCheck.normalizeLang(expectedLanguage)
        /**
         * Adaptive HLS is preferred here, then any HLS with a URL; with no HLS nothing is fetched.
         */
        val hls = sources.firstOrNull { it.format.equals("HLS", true) && it.isAdaptive && it.url.isNotBlank() }
            ?: sources.firstOrNull { it.format.equals("HLS", true) && it.url.isNotBlank() }
            ?: return ProbeResult(knownFromMeta, languageCompatible = true)

        if (!checkDuration && langOk.isBlank()) {
            return ProbeResult(knownFromMeta, languageCompatible = true)
        }

        /**
         * Duration is known and no language is checked, so the fetch is skipped.
         */
        if (knownFromMeta > 0 && langOk.isBlank()) {
            return ProbeResult(knownFromMeta, languageCompatible = true)
        }

        /**
         * A failed fetch counts as language compatible, so the source is not rejected.
         */
        val text = fetchText(probeHttp, hls.url, hls.headers)
            ?: return ProbeResult(knownFromMeta, languageCompatible = true)

        val languageCompatible =
            langOk.isBlank() || StreamLanguageCheck.isPlaylistLanguageCompatible(text, langOk)

        val durationSeconds = when {
            !checkDuration -> knownFromMeta
            knownFromMeta > 0 -> knownFromMeta
            text.contains("#EXT-X-STREAM-INF", ignoreCase = true) -> {
                // The master is already fetched here, so the variant starts at depth 1 and counts
                // toward the depth limit of probePlaylistDurationSeconds.
                val variant = pickBestVariantUrl(text, hls.url)
                if (variant != null) probePlaylistDurationSeconds(variant, hls.headers, probeHttp, depth = 1) else 0
            }
            else -> parseMediaPlaylistDurationSeconds(text)
        }

        return ProbeResult(durationSeconds, languageCompatible)
    }

    /** Provider / playlist duration in seconds, or 0 when unknown. */
    fun probeSourcesDurationSeconds(sources: List<PlaybackSource>): Int {
        if (sources.isEmpty()) return 0
        val known = sources.firstOrNull { it.durationSeconds > 0 }?.durationSeconds ?: 0
        if (known > 0) return known
        // Unlike the language probe, this prefers non-adaptive HLS with the greatest height, then
        // any HLS.
        val hls = sources
            .filter { it.format.equals("HLS", ignoreCase = true) && !it.isAdaptive && it.url.isNotBlank() }
            .maxByOrNull { it.height }
            ?: sources.firstOrNull { it.format.equals("HLS", ignoreCase = true) && it.url.isNotBlank() }
            ?: return 0
        return probePlaylistDurationSeconds(hls.url, hls.headers)
    }

    fun probePlaylistDurationSeconds(
        url: String,
        headers: Map<String, String> = emptyMap(),
        client: OkHttpClient = probeHttp,
        depth: Int = 0,
    ): Int {
        // Depths 0 to 2 are fetched, so a chain of master playlists stops and yields 0.
        if (url.isBlank() || depth > 2) return 0
        val text = fetchText(client, url, headers) ?: return 0
        if (text.contains("#EXT-X-STREAM-INF", ignoreCase = true)) {
            val variant = pickBestVariantUrl(text, url) ?: return 0
            return probePlaylistDurationSeconds(variant, headers, client, depth + 1)
        }
        return parseMediaPlaylistDurationSeconds(text)
    }

    fun parseMediaPlaylistDurationSeconds(playlistBody: String): Int {
        if (playlistBody.isBlank()) return 0
        // Live / event playlists have no ENDLIST and no fixed duration.
        if (!playlistBody.contains("#EXT-X-ENDLIST", ignoreCase = true) &&
            !playlistBody.contains("#EXT-X-PLAYLIST-TYPE:VOD", ignoreCase = true)
        ) return 0
        var totalSec = 0.0
        var segments = 0
        // Zero, negative or unparsable lengths are skipped and not counted as segments.
        EXTINF_RE.findAll(playlistBody).forEach { m ->
            val dur = m.groupValues[1].toDoubleOrNull() ?: return@forEach
            if (dur > 0) {
                totalSec += dur
                segments++
            }
        }
        if (segments == 0) return 0
        // Three segments of 6.006 give 18.018, rounded to 18; a total under 0.5 becomes 1, not the
        // unknown value 0.
        return totalSec.roundToInt().coerceAtLeast(1)
    }

    private fun pickBestVariantUrl(masterPlaylist: String, masterUrl: String): String? {
        val lines = masterPlaylist.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        var bestHeight = -1
        var bestUrl: String? = null
        for (i in lines.indices) {
            val line = lines[i]
            if (!line.startsWith("#EXT-X-STREAM-INF", ignoreCase = true)) continue
            // A variant with no height gets 0, which still beats -1, so some variant is chosen.
            val height = VARIANT_HEIGHT_RE.find(line)?.groupValues?.getOrNull(1)?.toIntOrNull()
                ?: NAME_HEIGHT_RE.find(line)?.groupValues?.getOrNull(1)?.toIntOrNull()
                ?: 0
            // The variant's URI is the next non-empty line; a missing line or a tag there skips
            // the entry.
            val uri = lines.getOrNull(i + 1).orEmpty()
            if (uri.isBlank() || uri.startsWith("#")) continue
            // Strictly greater, so on equal heights the first listed variant wins.
            if (height > bestHeight) {
                bestHeight = height
                bestUrl = absolutize(masterUrl, uri)
            }
        }
        return bestUrl
    }

    private fun absolutize(baseUrl: String, maybeRelative: String): String {
        if (maybeRelative.startsWith("http://") || maybeRelative.startsWith("https://")) return maybeRelative
        return runCatching { URI(baseUrl).resolve(maybeRelative).toString() }.getOrDefault(maybeRelative)
    }

    fun fetchPlaylistText(
        url: String,
        headers: Map<String, String> = emptyMap(),
        client: OkHttpClient = probeHttp,
    ): String? = fetchText(client, url, headers)

    private fun fetchText(
        client: OkHttpClient,
        url: String,
        headers: Map<String, String>,
    ): String? {
        val req = Request.Builder()
            .url(url)
            .get()
            .apply {
                // A caller's User-Agent, matched in any case, wins; otherwise the default browser
                // string is added.
                var hasUa = false
                headers.forEach { (k, v) ->
                    if (k.equals("User-Agent", ignoreCase = true)) hasUa = true
                    header(k, v)
                }
                if (!hasUa) header("User-Agent", DEFAULT_USER_AGENT)
            }
            .build()
        // Non-2xx responses return null from fetchText after use closes the response; exceptions
        // are logged and also become null. Logged URLs are cut to 90 characters.
        return runCatching {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "HTTP ${resp.code} probing ${url.take(90)}")
                    return null
                }
                resp.body?.string()
            }
        }.onFailure { Log.w(TAG, "probe failed for ${url.take(90)}: ${it.message}") }.getOrNull()
    }

    fun isDurationCompatible(actualSeconds: Int, expectedSeconds: Int): Boolean {
        // Expected runtimes under 10 minutes, or an unknown actual duration, always pass. Expected
        // 6000 with actual 4200 gives 0.7, which fails.
        if (expectedSeconds < MIN_EXPECTED_SECONDS || actualSeconds <= 0) return true
        val ratio = actualSeconds.toDouble() / expectedSeconds.toDouble()
        return ratio in MIN_DURATION_RATIO..MAX_DURATION_RATIO
    }
}
