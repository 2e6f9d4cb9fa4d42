/*
 * Scrolls back up 72 pixels, suspending until the animation finishes.
 */
package tv.lumen.browse.ui.update

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

internal suspend fun scrollPromptUp(scrollState: ScrollState) {
    scrollState.animateScrollBy(-72f)
}
