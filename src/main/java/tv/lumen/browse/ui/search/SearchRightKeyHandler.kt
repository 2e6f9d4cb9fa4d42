/*
 * Key handler for the search screen: a Right key press passes the results list and the focus,
 * index and hint states to moveToResults, and the event is then consumed. Every other event
 * returns false so it can reach other handlers.
 */
package tv.lumen.browse.ui.search

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import tv.lumen.browse.data.CatalogItem

internal class SearchRightKeyHandler(
    private val results: MutableState<List<CatalogItem>>,
    private val pendingMoveToResults: MutableState<Boolean>,
    private val focusedResultIndex: MutableIntState,
    private val lastFocusArea: MutableState<SearchFocusArea>,
    private val gridFocusIndex: MutableIntState,
    private val gridFocusToken: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Acts on KeyDown, while the Back handler waits for KeyUp.
        return if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionRight) {
            // The named arguments map this class's fields onto moveToResults' parameters, which
            // have different names; for example, pendingMoveToResults is passed as showHint and
            // gridFocusToken as focusCount.
            moveToResults(
                results = results,
                showHint = pendingMoveToResults,
                resultIndex = focusedResultIndex,
                focusArea = lastFocusArea,
                savedIndex = gridFocusIndex,
                focusCount = gridFocusToken,
            )
            true
        } else {
            false
        }
    }
}
