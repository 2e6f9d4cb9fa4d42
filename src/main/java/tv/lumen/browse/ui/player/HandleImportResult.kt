/*
 * Applies one subtitle import outcome to a player dialog's shared MutableState holders: a ready
 * subtitle goes to onImported, several archive candidates fill the zip choice state, and an error
 * becomes the QR error.
 */
package tv.lumen.browse.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import tv.lumen.browse.data.subtitles.ImportedSubtitle
import tv.lumen.browse.data.subtitles.SubtitleImportResult
import tv.lumen.browse.data.subtitles.SubtitleUploadServer
import tv.lumen.browse.data.subtitles.ZipSubtitleChoice

internal fun handleImportResult(
    result: SubtitleImportResult,
    onImported: (ImportedSubtitle) -> Unit,
    dialogDisposed: MutableState<Boolean>,
    serverJob: MutableState<Job?>,
    serverRef: MutableState<SubtitleUploadServer?>,
    zipArchiveName: MutableState<String>,
    zipChoices: MutableState<List<ZipSubtitleChoice>>,
    errorMessage: MutableState<String?>,
    qrError: MutableState<String?>,
) {
    // Results that arrive after disposal are dropped, so neither the state nor onImported is
    // touched.
    if (dialogDisposed.value) return
    when (result) {
        is SubtitleImportResult.Ready -> {
            stopServerAfterResponse(serverJob, serverRef)
            onImported(result.subtitle)
        }
        is SubtitleImportResult.MultipleChoices -> {
            zipArchiveName.value = result.archiveName
            zipChoices.value = result.choices
            // Only errorMessage is cleared here; any earlier qrError stays set.
            errorMessage.value = null
        }
        is SubtitleImportResult.Error -> {
            qrError.value = result.message
        }
    }
}
