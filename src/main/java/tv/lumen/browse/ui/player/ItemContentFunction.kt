/*
 * Shows the subtitle files taken from a ZIP archive as a list of rows. Clicking a row runs a
 * SelectEntryAction, which shares the busy, error, disposed and server state holders with the rest
 * of the import dialog. The first row carries contentEntryRequester, so callers can move focus
 * into the list.
 */
package tv.lumen.browse.ui.player

import android.content.Context

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import tv.lumen.browse.data.subtitles.SubtitleImportResult
import tv.lumen.browse.data.subtitles.SubtitleImporter
import tv.lumen.browse.data.subtitles.SubtitleUploadServer
import tv.lumen.browse.data.subtitles.ZipSubtitleChoice

@Composable
internal fun SubtitleContentEntryPicker(
    choices: List<ZipSubtitleChoice>,
    contentEntryRequester: FocusRequester,
    coroutineScope: CoroutineScope,
    context: Context,
    onImported: (SubtitleImportResult) -> Unit,
    importBusy: MutableState<Boolean>,
    importError: MutableState<String?>,
    dialogDisposed: MutableState<Boolean>,
    serverJob: MutableState<Job?>,
    serverRef: MutableState<SubtitleUploadServer?>,
) {
    LazyColumn {
        // The index is appended so that keys stay unique even when two choices share an archive
        // key and entry name; for example, archive key k, entry en.srt and index 2 give
        // "k-en.srt-2".
        itemsIndexed(
            items = choices,
            key = { index, choice -> "${choice.archiveCacheKey}-${choice.entryName}-$index" },
        ) { index, choice ->
            val onClick = remember(coroutineScope, context, onImported, choice) {
                // The state holders are not remember keys, so a row keeps the action built with
                // the holders it first received until the scope, context, callback or choice
                // changes.
                SelectEntryAction(choice, coroutineScope, importBusy, importError, onImported, context, dialogDisposed, serverJob, serverRef)
            }
            // The extension is the text after the last dot, uppercased: "movie.en.srt" gives "SRT"
            // and a name with no dot gives "". The meta text is the formatted byte length of the
            // cached file.
            SharpExplorerRow(
                title = choice.entryName,
                extension = choice.entryName.substringAfterLast('.', "").uppercase(Locale.ROOT),
                meta = SubtitleImporter.formatFileSize(choice.cachedFile.length()),
                selected = false,
                onClick = onClick,
                modifier = if (index == 0) Modifier.focusRequester(contentEntryRequester) else Modifier,
            )
        }
    }
}
