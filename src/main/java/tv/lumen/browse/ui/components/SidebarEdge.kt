package tv.lumen.browse.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Intercepts incoming D-pad Left before Compose's spatial focus search runs.
 * Opens the sidebar on key down and consumes that event; leftward focus
 * movement is cancelled as well.
 */
fun Modifier.sidebarEdgeLeft(onOpen: () -> Unit): Modifier =
    this
        .focusProperties { left = FocusRequester.Cancel }
        .onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                // Key auto-repeat while Left is held delivers more key downs and calls onOpen
                // again.
                onOpen()
                true
            } else {
                // Key up of Left is not consumed, and neither is any other key.
                false
            }
        }
