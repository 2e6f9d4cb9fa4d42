/*
 * Sets focus navigation for one font-size option. Left goes to entryRequester and right goes to
 * colorRequester. Only the option at OnStreamFontSizeOptions.lastIndex also sends down to the
 * first sync control.
 */
package tv.lumen.browse.ui.player

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/** Lambda body: `{ left = entryRequester; right = colorRequester; if (i == OnStreamFontSizeOptions.lastIndex) down = syncFirstRequester }`. */
internal class FontSizeFocusProperties(
    private val entryRequester: FocusRequester,
    private val colorRequester: FocusRequester,
    private val index: Int,
    private val syncFirstRequester: FocusRequester,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.left = entryRequester
        focusProperties.right = colorRequester
        // Other options keep the default Down target.
        if (index == OnStreamFontSizeOptions.lastIndex) focusProperties.down = syncFirstRequester
    }
}
