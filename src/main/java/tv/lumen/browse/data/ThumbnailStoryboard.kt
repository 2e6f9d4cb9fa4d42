package tv.lumen.browse.data

import java.net.URI

/** A WebVTT storyboard: each cue names a thumbnail image, or a cell of a sprite sheet (`#xywh=`). */
object ThumbnailStoryboard {

    /** One thumbnail for [startMs, endMs); [hasCrop] when it is an (x, y, w, h) cell of a sheet. */
    data class Cue(
        val startMs: Long,
        val endMs: Long,
        val url: String,
        val x: Int = 0,
        val y: Int = 0,
        val w: Int = 0,
        val h: Int = 0,
        val hasCrop: Boolean = false,
        val isDirectFrame: Boolean = !hasCrop && url.isNotBlank(),
    )

    private val Timing = Regex("""([\d:.]+)\s*-->\s*([\d:.]+)""")

    /** Parses [vtt]; relative image paths are resolved against [baseUrl]. */
    fun parse(vtt: String, baseUrl: String): List<Cue> {
        val cues = mutableListOf<Cue>()
        val lines = vtt.lines()
        var i = 0
        while (i < lines.size) {
            val m = Timing.find(lines[i])
            i++
            if (m == null) continue
            val target = lines.getOrNull(i)?.trim().orEmpty()
            i++
            if (target.isBlank()) continue
            val start = clockMs(m.groupValues[1]) ?: continue
            val end = clockMs(m.groupValues[2]) ?: continue
            val path = target.substringBefore("#xywh=")
            val url = runCatching { URI(baseUrl).resolve(path).toString() }.getOrDefault(path)
            val crop = target.substringAfter("#xywh=", "").split(',').mapNotNull { it.trim().toIntOrNull() }
            cues += if (crop.size == 4) {
                Cue(start, end, url, crop[0], crop[1], crop[2], crop[3], hasCrop = true)
            } else {
                Cue(start, end, url)
            }
        }
        return cues.sortedBy { it.startMs }
    }

    /** "01:02:03.500" or "02:03.500" in milliseconds. */
    private fun clockMs(text: String): Long? {
        val parts = text.split(':')
        val secs = parts.last().toDoubleOrNull() ?: return null
        val mins = parts.dropLast(1).fold(0L) { acc, p -> acc * 60 + (p.toLongOrNull() ?: return null) }
        return mins * 60_000 + (secs * 1000).toLong()
    }
}
