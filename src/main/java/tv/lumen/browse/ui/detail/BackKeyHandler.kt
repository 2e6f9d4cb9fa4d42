/*
 * Acts on Back key releases only when interception is enabled. An open episodes panel takes
 * priority over leaving, so one press closes the panel and the next press calls onBack.
 */
package tv.lumen.browse.ui.detail

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class BackKeyHandler(
    private val interceptBack: Boolean,
    private val onBack: () -> Unit,
    private val episodesOpen: MutableState<Boolean>,
    private val restoreToken: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // With interception off, every key returns false and is left to default handling.
        if (!interceptBack) return false
        // Only KeyUp is acted on, so the matching KeyDown returns false and passes on.
        return if (ev.type == KeyEventType.KeyUp && ev.key == Key.Back) {
            if (episodesOpen.value) {
                // Close the episodes panel and signal that focus should be restored
                episodesOpen.value = false
                restoreToken.value++
            } else {
                onBack()
            }
            true
        } else {
            false
        }
    }
}
