/*
 * Represents a subtitle import's outcome: one ready subtitle, several archive entries to choose
 * between, or an error message.
 */
package tv.lumen.browse.data.subtitles

sealed interface SubtitleImportResult {
    data class Ready(val subtitle: ImportedSubtitle) : SubtitleImportResult

    data class MultipleChoices(
        val archiveName: String,
        val choices: List<ZipSubtitleChoice>,
    ) : SubtitleImportResult

    data class Error(val message: String) : SubtitleImportResult
}
