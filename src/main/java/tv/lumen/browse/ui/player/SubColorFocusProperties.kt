/*
 * Sets focus navigation for one subtitle color option. Left returns to the size column, and right
 * is not set. Only the option at OnStreamSubColorOptions.lastIndex sends down to the first sync
 * control.
 */
package tv.lumen.browse.ui.player

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/** Lambda body: `{ left = sizeRequester; if (i == OnStreamSubColorOptions.lastIndex) down = syncFirstRequester }`. */
internal class SubColorFocusProperties(
    private val sizeRequester: FocusRequester,
    private val index: Int,
    private val syncFirstRequester: FocusRequester,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.left = sizeRequester
        if (index == OnStreamSubColorOptions.lastIndex) focusProperties.down = syncFirstRequester
    }
}
