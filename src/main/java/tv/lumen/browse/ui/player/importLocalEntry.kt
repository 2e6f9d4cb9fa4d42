/*
 * Imports a subtitle from a storage entry by passing the entry's file to
 * SubtitleImporter.importFromFile and returning that result unchanged.
 */
package tv.lumen.browse.ui.player

import android.content.Context

import tv.lumen.browse.data.subtitles.StorageEntry
import tv.lumen.browse.data.subtitles.SubtitleImportResult
import tv.lumen.browse.data.subtitles.SubtitleImporter

internal suspend fun importLocalEntry(context: Context, entry: StorageEntry): SubtitleImportResult {
    return SubtitleImporter.importFromFile(context, entry.file)
}
