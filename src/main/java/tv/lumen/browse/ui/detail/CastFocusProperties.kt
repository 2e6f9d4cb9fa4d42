/*
 * Applies focus rules to one cast row item: focus can be turned off, moving down is blocked, and
 * the first and last items block leaving the row sideways.
 */
package tv.lumen.browse.ui.detail

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import tv.lumen.browse.data.CastMember

class CastFocusProperties(
    private val focusEnabled: Boolean,
    private val index: Int,
    private val cast: List<CastMember>,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.canFocus = focusEnabled
        focusProperties.down = FocusRequester.Cancel
        if (index == 0) {
            focusProperties.left = FocusRequester.Cancel
        }
        // With one cast member, index 0 is also lastIndex, so both sides are blocked.
        if (index == cast.lastIndex) {
            focusProperties.right = FocusRequester.Cancel
        }
    }
}
