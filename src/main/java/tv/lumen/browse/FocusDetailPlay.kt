/*
 * Waits 40 ms, then asks for focus on the detail play button. It only does this while the rail is
 * collapsed, a detail item is shown and nothing plays.
 */
package tv.lumen.browse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.PlaybackRequest

private suspend fun focusDetailPlay(
    railExpanded: MutableState<Boolean>,
    detailItem: MutableState<CatalogItem?>,
    playing: MutableState<PlaybackRequest?>,
    detailPlayRequester: FocusRequester,
) {
    if (railExpanded.value || detailItem.value == null || playing.value != null) return
    delay(40)
    // A failing request is swallowed.
    runCatching { detailPlayRequester.requestFocus() }
}
