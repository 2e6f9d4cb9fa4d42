/*
 * Renders one row of an audio-track lazy list. The row reads the track at index i and marks it
 * selected when its id equals selectedId. Its click reports that track to onPick. Only the row at
 * index 0 attaches entryRequester, so a focus request on that requester lands on the first row.
 */
package tv.lumen.browse.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import tv.lumen.browse.data.AnimeAudioTrack

/** Item content of the audio track list: one sheet row per track, the first one takes the entry focus. */
class AudioSheetItem(
    private val items: List<AnimeAudioTrack>,
    private val selectedId: String?,
    private val entryRequester: FocusRequester,
    private val onPick: (AnimeAudioTrack) -> Unit,
    private val metrics: OnStreamMetrics,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val track = items[i]
        // Because remember is keyed on onPick and track, the row keeps the same click lambda
        // across recompositions until either one changes.
        OnStreamSheetRow(
            label = track.label,
            selected = track.id == selectedId,
            onClick = remember(onPick, track) { { onPick(track) } },
            metrics = metrics,
            modifier = if (i == 0) Modifier.focusRequester(entryRequester) else Modifier,
        )
    }

}
