package tv.lumen.browse.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import tv.lumen.browse.data.PlaybackState

/**
 * Acts only while the controls are hidden, no sheet is open and no exit confirmation shows;
 * otherwise every key passes through unconsumed.
 */
private class PlayerSurfaceKeyHandler(private val sheetOpen: Boolean, private val ready: PlaybackState.Ready?, private val exo: ExoPlayer, private val controlsVisibleState: MutableState<Boolean>, private val exitConfirmState: MutableState<Boolean>, private val activityTickState: MutableIntState, private val consumeWakeCenterUpState: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val controlsVisible: Boolean = controlsVisibleState.value
        if (!controlsVisible && !sheetOpen && !exitConfirmState.value) {
            event.let { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // Arrow keys only reveal the controls and do not change playback.
                    if (keyEvent.key != Key.DirectionUp && keyEvent.key != Key.DirectionDown && keyEvent.key != Key.DirectionLeft && keyEvent.key != Key.DirectionRight) {
                        if (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.MediaPlayPause) {
                            // This flag is raised only for center, Enter and play/pause, never for
                            // arrow keys.
                            consumeWakeCenterUpState.value = true
                            // Without a Ready state, the key still reveals the controls but does
                            // not toggle playback.
                            if (ready != null) {
                                if (exo.isPlaying()) exo.pause() else exo.play()
                            }
                            activityTickState.intValue++
                            controlsVisibleState.value = true
                            return true
                        }
                        // Any other key is left for other handlers.
                        return false
                    }
                    activityTickState.intValue++
                    controlsVisibleState.value = true
                    return true
                }
                // Key-up and other event types are never consumed here.
                return false
            }
        }
        return false
    }
}
