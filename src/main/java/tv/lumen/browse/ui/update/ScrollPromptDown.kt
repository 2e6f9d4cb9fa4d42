/*
 * Scrolls the prompt down by 72 pixels, suspending until the animation ends.
 */
package tv.lumen.browse.ui.update

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

internal suspend fun scrollPromptDown(scrollState: ScrollState) {
    scrollState.animateScrollBy(72f)
}
