/*
 * Describes one file or directory by its name, byte size and extension.
 */
package tv.lumen.browse.data.subtitles

import java.io.File

data class StorageEntry(
    val file: File,
    val name: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val extension: String,
)
