/*
 * Turns subtitle timelines into on-screen text and fetches remote subtitle files. activeLinesAt
 * binary-searches the offset-adjusted playback position in a list of timed cues and collects text
 * from recent cues that are still running. fetchAndParseRemoteTimeline downloads a file, checks
 * and normalizes it through SubtitleImporter, and parses it into such a list. formatOffset renders
 * the offset for display.
 */
package tv.lumen.browse.ui.player

import androidx.media3.common.C
import androidx.media3.extractor.text.CuesWithTiming
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.lumen.browse.data.subtitles.SubtitleImporter
import java.util.Locale

/** Loads subtitle URLs and resolves the active cue lines at a playback position. */
object CueTimelineLookup {

    /**
     * Returns active cue lines at [positionMs]. Handles multi-line cues by walking back from the
     * latest cue that starts before the query time.
     *
     * Positive [offsetMs] delays subtitles (show later).
     */
    fun activeLinesAt(
        timeline: List<CuesWithTiming>,
        positionMs: Long,
        offsetMs: Long,
    ): List<String> {
        if (timeline.isEmpty()) return emptyList()
        // Subtracts the offset, clamps at zero and converts to microseconds. Position 5000 ms with
        // offset 1000 ms queries 4,000,000 µs, while an offset of 6000 ms queries 0.
        val queryTimeUs = (positionMs - offsetMs).coerceAtLeast(0L) * 1000L
        // First index whose cue starts after the query time.
        var low = 0
        var high = timeline.size - 1
        var insertIndex = timeline.size
        // The search relies on the timeline being sorted by startTimeUs. With starts at 0 s, 2 s
        // and 5 s and a query of 3 s, insertIndex ends at 2.
        while (low <= high) {
            val mid = (low + high) ushr 1
            if (timeline[mid].startTimeUs > queryTimeUs) {
                insertIndex = mid
                high = mid - 1
            } else {
                low = mid + 1
            }
        }
        // No cue has started by the query time.
        if (insertIndex == 0) return emptyList()
        val lines = mutableListOf<String>()
        // Only the last MaxCueScanLookback started cues are checked, so a cue that began more than
        // 24 cues earlier is not shown even if it is still running.
        val from = (insertIndex - MaxCueScanLookback).coerceAtLeast(0)
        for (index in from until insertIndex) {
            val event = timeline[index]
            if (event.startTimeUs > queryTimeUs) continue
            // The end comes from the explicit end time, otherwise start plus duration, otherwise
            // the next cue's start. A final cue with none of these stays active indefinitely.
            val endUs = when {
                event.endTimeUs != C.TIME_UNSET -> event.endTimeUs
                event.durationUs != C.TIME_UNSET -> event.startTimeUs + event.durationUs
                index + 1 < timeline.size -> timeline[index + 1].startTimeUs
                else -> Long.MAX_VALUE
            }
            if (queryTimeUs >= endUs) continue
            // Text is split on line breaks, trimmed and stripped of blank lines. A line that was
            // already collected is skipped, so the first-seen order is kept.
            for (cue in event.cues) {
                cue.text?.toString()
                    ?.split('\n', '\r')
                    ?.map { it.trim() }
                    ?.filter { it.isNotBlank() }
                    ?.forEach { line ->
                        if (line !in lines) lines += line
                    }
            }
        }
        return lines
    }

    /** Downloads and parses a sidecar subtitle URL. */
    suspend fun fetchAndParseRemoteTimeline(
        client: OkHttpClient,
        url: String,
        mimeType: String,
        headers: Map<String, String> = emptyMap(),
    ): List<CuesWithTiming>? = withContext(Dispatchers.IO) {
        // Any exception from the request or the parsing is caught and yields null. A failed
        // status, a missing or empty body, a body over MAX_FILE_BYTES, or text that cannot be
        // normalized also returns null.
        runCatching {
            val requestBuilder = Request.Builder().url(url).get()
            headers.forEach { (name, value) -> requestBuilder.header(name, value) }
            val request = requestBuilder.build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val bytes = response.body?.bytes() ?: return@use null
                if (bytes.isEmpty() || bytes.size > SubtitleImporter.MAX_FILE_BYTES) return@use null
                val utf8 = SubtitleImporter.normalizeToUtf8(bytes) ?: return@use null
                SubtitleImporter.parseTimelineWithMedia3(utf8.toByteArray(Charsets.UTF_8), mimeType)
            }
        }.getOrNull()
    }

    /**
     * Uses one decimal in US locale. 1500 gives +1.5s, -1200 gives -1.2s and 0 gives 0.0s.
     */
    fun formatOffset(offsetMs: Long): String {
        val sec = offsetMs / 1000.0
        return when {
            offsetMs > 0 -> String.format(Locale.US, "+%.1fs", sec)
            offsetMs < 0 -> String.format(Locale.US, "%.1fs", sec)
            else -> "0.0s"
        }
    }

    private const val MaxCueScanLookback = 24
}
