package tv.lumen.browse.ui.util

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager

/**
 * Throttles D-pad Left/Right auto-repeat into discrete focus steps. Repeat key events
 * arriving faster than [gateMs] after the last accepted one are swallowed, and exactly one
 * focus step is moved per accepted repeat, so the rate stays at about 1000/gateMs steps per
 * second however long the key is held. The initial key press and Up/Down are not throttled.
 */
fun Modifier.dpadHorizontalThrottle(gateMs: Long = 36L): Modifier = composed {
    val focusManager = LocalFocusManager.current
    // Survives recomposition; writing it triggers none.
    val lastAcceptedMs = remember { longArrayOf(0L) }
    onPreviewKeyEvent { event ->
        val native = event.nativeKeyEvent
        if (native.action != KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
        // The first press goes to default focus handling, unthrottled.
        if (native.repeatCount == 0) return@onPreviewKeyEvent false
        val direction = when (native.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> FocusDirection.Left
            KeyEvent.KEYCODE_DPAD_RIGHT -> FocusDirection.Right
            else -> return@onPreviewKeyEvent false
        }
        // Monotonic, so wall-clock changes cannot stall the gate.
        val nowMs = SystemClock.uptimeMillis()
        // Returning true also blocks default focus traversal; at the default 36 ms, about 27 steps
        // per second pass.
        if (nowMs - lastAcceptedMs[0] < gateMs) return@onPreviewKeyEvent true
        lastAcceptedMs[0] = nowMs
        focusManager.moveFocus(direction)
        true
    }
}
