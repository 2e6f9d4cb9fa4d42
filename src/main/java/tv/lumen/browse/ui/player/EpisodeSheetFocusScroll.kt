/*
 * Focus listener for one season row. Each time the row gains focus, it launches a coroutine in
 * scope that animates the season list to this index.
 */
package tv.lumen.browse.ui.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EpisodeSheetFocusScroll(
    private val scope: CoroutineScope,
    private val seasonListState: LazyListState,
    private val index: Int,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        if (state.isFocused) scope.launch { seasonListState.animateScrollToItem(index) }
    }
}
