/*
 * Handles key presses for one cast item: Up runs the navigation callback, and Down or a sideways
 * move past the row's ends is consumed, so focus stays put.
 */
package tv.lumen.browse.ui.detail

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import tv.lumen.browse.data.CastMember

class CastNavigationKeyHandler(
    private val onNavigateUp: () -> Unit,
    private val index: Int,
    private val cast: List<CastMember>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false and pass through.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }
        var handled = false
        val key =
            event.key
        // Example with three members: Left at index 0 or Right at index 2 returns true, but Right
        // at index 0 returns false.
        if (key == Key.DirectionUp) {
            onNavigateUp()
            handled = true
        } else if (key == Key.DirectionDown ||
            (if (key == Key.DirectionLeft) index == 0
            else key == Key.DirectionRight && index == cast.lastIndex)
        ) {
            // Swallow moves that would leave the row at its edges or go down.
            handled = true
        }
        return handled
    }
}
