/*
 * Closes the search panel when Back is released, as a key-event predicate over shared Compose
 * state. Returning true consumes the event; false lets it pass on.
 */
package tv.lumen.browse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.PlaybackRequest

private class BackKeyHandler(
    private val detailItem: MutableState<CatalogItem?>,
    private val playing: MutableState<PlaybackRequest?>,
    private val searchOpen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // An open detail view or active playback takes precedence, so Back is left unhandled for
        // them.
        if (detailItem.value != null || playing.value != null) return false
        if (!searchOpen.value) return false
        // Only KeyUp acts, so the KeyDown of the same press still returns false.
        if (event.type == KeyEventType.KeyUp && event.key == Key.Back) {
            searchOpen.value = false
            return true
        }
        return false
    }
}
