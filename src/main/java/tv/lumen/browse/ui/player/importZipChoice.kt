/*
 * Imports a subtitle that has already been extracted from a ZIP archive by passing the choice to
 * SubtitleImporter.importExtractedChoice.
 */
package tv.lumen.browse.ui.player

import android.content.Context

import tv.lumen.browse.data.subtitles.SubtitleImportResult
import tv.lumen.browse.data.subtitles.SubtitleImporter
import tv.lumen.browse.data.subtitles.ZipSubtitleChoice

internal suspend fun importZipChoice(context: Context, choice: ZipSubtitleChoice): SubtitleImportResult {
    return SubtitleImporter.importExtractedChoice(context, choice)
}
