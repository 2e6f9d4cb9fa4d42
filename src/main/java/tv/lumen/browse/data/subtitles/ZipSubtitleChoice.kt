package tv.lumen.browse.data.subtitles

import java.io.File

/**
 * Data class equality compares cachedFile by path, not by file contents.
 */
data class ZipSubtitleChoice(
    val entryName: String,
    val cachedFile: File,
    val mimeType: String,
) {
    /** The archive's extraction folder, shared by every entry of one archive. */
    val archiveCacheKey: String get() = cachedFile.parentFile?.name.orEmpty()
}
