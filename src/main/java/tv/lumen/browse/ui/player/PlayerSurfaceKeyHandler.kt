/*
 * Routes remote-control key events for the player surface and returns true when an event is
 * consumed. Back is handled entirely here and forwarded to handlePlayerBack on key-up. While the
 * controls, a sheet or the exit prompt are showing, events pass through to the focused UI and only
 * refresh the activity tick. Otherwise the arrow and center keys wake the controls, and center
 * also toggles play/pause. A center key-down sets consumeWakeCenterUpState so that its matching
 * key-up is swallowed rather than reaching a control that has just gained focus.
 */
package tv.lumen.browse.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import tv.lumen.browse.data.PlaybackState

/**
 * Implemented as a function type so an instance can be passed directly as a key-event callback.
 * sheetOpen and ready are fixed when the handler is built, while the state holders are read again
 * on every event.
 */
internal class PlayerSurfaceKeyHandler(
    private val sheetOpen: Boolean,
    private val ready: PlaybackState.Ready?,
    private val exo: ExoPlayer,
    private val consumeWakeCenterUpState: MutableState<Boolean>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val exitConfirmState: MutableState<Boolean>,
    private val activityTickState: MutableIntState,
    private val suppressBackUntilState: MutableLongState,
    private val importDialogOpenState: MutableState<Boolean>,
    private val sheetState: MutableState<PlayerSheet?>,
    private val pausedByEpisodeSheetState: MutableState<Boolean>,
    private val playRequester: FocusRequester,
    private val scrubFocusedState: MutableState<Boolean>,
    private val scrubPreviewMsState: MutableLongState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key == Key.Back) {
            // The key-down is consumed without action, so back handling runs only on the release,
            // once per press.
            if (event.type != KeyEventType.KeyUp) return true
            handlePlayerBack(
                ready = ready,
                exo = exo,
                suppressBackUntilState = suppressBackUntilState,
                exitConfirmState = exitConfirmState,
                importDialogOpenState = importDialogOpenState,
                activityTickState = activityTickState,
                controlsVisibleState = controlsVisibleState,
                sheetState = sheetState,
                pausedByEpisodeSheetState = pausedByEpisodeSheetState,
                playRequester = playRequester,
                scrubFocusedState = scrubFocusedState,
                scrubPreviewMsState = scrubPreviewMsState,
            )
            return true
        }
        // Swallow the key-up that follows a center press used to wake the controls.
        if (consumeWakeCenterUpState.value &&
            (
                event.key == Key.DirectionCenter ||
                    event.key == Key.Enter ||
                    event.key == Key.MediaPlayPause
            )
        ) {
            // Key-downs, including auto-repeats, are swallowed while the flag is set, and only the
            // key-up clears it.
            if (event.type == KeyEventType.KeyUp) {
                consumeWakeCenterUpState.value = false
            }
            return true
        }
        if ((controlsVisibleState.value || sheetOpen ||
                exitConfirmState.value)
        ) {
            if (controlsVisibleState.value && !exitConfirmState.value) {
                bump(activityTickState, controlsVisibleState)
            }
            // Returning false lets the visible controls or sheet handle the key themselves.
            return false
        }
        if (event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            Key.DirectionUp, Key.DirectionDown,
            Key.DirectionLeft, Key.DirectionRight,
            -> {
                bump(activityTickState, controlsVisibleState)
                return true
            }

            Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                consumeWakeCenterUpState.value = true
                // Without a ready playback, the press only wakes the controls.
                if (ready != null) {
                    if (exo.isPlaying) exo.pause() else exo.play()
                }
                bump(activityTickState, controlsVisibleState)
                return true
            }
        }
        return false
    }
}
