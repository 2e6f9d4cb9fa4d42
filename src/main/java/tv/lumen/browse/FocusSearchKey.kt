/*
 * Moves focus to the first search key after 24 ms, only while search is open and no detail item is
 * shown. A failing request is swallowed.
 */
package tv.lumen.browse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

import tv.lumen.browse.data.CatalogItem

private suspend fun focusSearchKey(
    searchOpen: MutableState<Boolean>,
    detailItem: MutableState<CatalogItem?>,
    firstKeyRequester: FocusRequester,
) {
    if (!searchOpen.value) return
    if (detailItem.value != null) return
    delay(24)
    runCatching { firstKeyRequester.requestFocus() }
}
