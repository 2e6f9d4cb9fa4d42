/*
 * Handles remote keys on the scrub bar. Left and right seek to a neighbouring storyboard cue or by
 * 15 seconds, while centre or Enter confirms playback. It returns true only for keys it acts on,
 * so other keys pass on to other handlers. Nothing is handled when seeking is disabled or on
 * key-up events.
 */
package tv.lumen.browse.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import tv.lumen.browse.data.ThumbnailStoryboard

internal class ScrubBarKeyHandler(private val seekEnabled: Boolean, private val storyboardCues: List<ThumbnailStoryboard.Cue>, private val positionMs: Long, private val durationMs: Long, private val onSeekTo: (Long) -> Unit, private val onActivity: () -> Unit, private val hasStoryboard: Boolean, private val onConfirmPlay: () -> Unit, private val focusedState: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!seekEnabled) {
            return false
        }
        event.let { keyEvent ->
            if (keyEvent.type == KeyEventType.KeyDown) {
                if (keyEvent.key == Key.DirectionLeft || keyEvent.key == Key.DirectionRight) {
                    val forward: Boolean = keyEvent.key == Key.DirectionRight
                    // Jump to the neighbouring storyboard cue, or by a fixed 15 s step when there is none
                    val target: Long = if (!storyboardCues.isEmpty()) {
                        // When neighborCueStartMs returns null, the fixed step is used instead.
                        neighborCueStartMs(storyboardCues, positionMs, forward, durationMs) ?: (positionMs + (if (forward) 15000L else -15000L))
                    } else {
                        positionMs + (if (forward) 15000L else -15000L)
                    }
                    // Clamps the target into 0..duration, with a negative duration treated as 0.
                    // For example, forward from 50000 with duration 60000 gives 65000, which seeks
                    // to 60000; back from 10000 gives -5000, which seeks to 0.
                    onSeekTo.invoke(target.coerceIn(0L, durationMs.coerceAtLeast(0L)))
                    onActivity.invoke()
                    return true
                }
                // Confirm keys act only when a storyboard exists and the bar holds focus.
                if ((keyEvent.key != Key.DirectionCenter && keyEvent.key != Key.Enter) ||
                    !hasStoryboard || !focusedState.value) {
                    return false
                }
                onConfirmPlay.invoke()
                return true
            }
            return false
        }
    }
}
