/*
 * Holds one subtitle track: its id, display label, language, MIME type, file and Media3 cue
 * timeline.
 */
package tv.lumen.browse.data.subtitles

import androidx.media3.extractor.text.CuesWithTiming
import java.io.File

data class ImportedSubtitle(
    val id: String,
    val label: String,
    val language: String,
    val mimeType: String,
    val file: File,
    val timeline: List<CuesWithTiming>,
)
