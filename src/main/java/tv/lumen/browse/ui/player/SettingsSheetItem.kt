/*
 * Draws one row of the quality settings sheet in a lazy list. Each row is labelled from its source
 * and marked selected when its label equals the current one, and clicking it picks that source by
 * index.
 */
package tv.lumen.browse.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import tv.lumen.browse.data.PlaybackSource

internal class SettingsSheetItem(private val items: List<PlaybackSource>, private val selectedLabel: String, private val entryRequester: FocusRequester, private val sources: List<PlaybackSource>, private val onPickSource: (Int) -> Unit, private val metrics: OnStreamMetrics) {
   @Composable
   fun invoke(scope: LazyItemScope, index: Int) {
      val source: PlaybackSource = items[index]
      val label: String = source.qualityMenuLabel()
      val selected: Boolean = source.qualityMenuLabel() == selectedLabel
      // Only the first row gets the entry requester, so focus can be sent to the top of the sheet.
      val modifier: Modifier = if (index == 0) Modifier.focusRequester(entryRequester) else Modifier
      // Keyed on sources, source and callback, so the action is rebuilt when any of them changes.
      val onClick: Function0<Unit> = remember(sources, source, onPickSource) { SettingsSourceAction(sources, onPickSource, source) }
      OnStreamSheetRow(label, selected, onClick, metrics, modifier)
   }
}
