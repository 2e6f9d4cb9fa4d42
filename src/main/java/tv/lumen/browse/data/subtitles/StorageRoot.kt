/*
 * Pairs a directory with the text label that names it.
 */
package tv.lumen.browse.data.subtitles

import java.io.File

data class StorageRoot(
    val label: String,
    val directory: File,
)
