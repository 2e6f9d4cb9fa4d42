package tv.lumen.browse.ui.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/**
 * True for the Back key; used by the exit confirmation dialog.
 */
internal fun isBackKey(keyEvent: KeyEvent): Boolean {
    // Only the key is compared, so both key-down and key-up events match.
    return keyEvent.key == Key.Back
}
