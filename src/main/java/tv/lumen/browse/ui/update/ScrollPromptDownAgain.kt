/*
 * Animates a 72-pixel downward scroll, callable only from within this file.
 */
package tv.lumen.browse.ui.update

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

private suspend fun scrollPromptDownAgain(scrollState: ScrollState) {
    scrollState.animateScrollBy(72f)
}
