/*
 * Handles key events for the search screen: when Back is released it passes the current query and
 * recent queries to saveTypedQuery, then calls onClose.
 */
package tv.lumen.browse.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

internal class SearchBackKeyHandler(
    private val onClose: () -> Unit,
    private val query: MutableState<String>,
    private val recentQueries: MutableState<List<String>>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Acts only on KeyUp, so one Back press acts once; all other events return false and pass
        // on.
        return if (keyEvent.type == KeyEventType.KeyUp && keyEvent.key == Key.Back) {
            saveTypedQuery(query, recentQueries)
            onClose()
            true
        } else {
            false
        }
    }
}
