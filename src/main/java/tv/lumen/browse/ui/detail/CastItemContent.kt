/*
 * Renders one slot of the cast row in a lazy list. It finds the member and its optional focus
 * requester, builds a fixed-width modifier, adds the focus rules and key handler, and passes them
 * with a click callback to CastAvatarItem. Clicking a slot writes its index into the shared
 * active-index state.
 */
package tv.lumen.browse.ui.detail

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import tv.lumen.browse.data.CastMember

class CastItemContent(
    private val items: List<CastMember>,
    private val castRequesters: List<FocusRequester>,
    private val activeCastIndex: MutableIntState,
    private val slotWidth: Dp,
    private val focusEnabled: Boolean,
    private val cast: List<CastMember>,
    private val onNavigateUp: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val member = items.get(i)
        val requester =
            castRequesters.getOrNull(i)
        val onClick = remember(activeCastIndex, i) {
            SetActiveCastIndex(activeCastIndex, i)
        }
        val modifier =
            Modifier
                .width(slotWidth)
                .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
        // Edge rules use the cast list's lastIndex, while the member shown comes from items.
        val focusRules = remember(focusEnabled, i, cast) {
            CastFocusProperties(focusEnabled, i, cast)
        }
        val focusModifier = modifier.focusProperties(focusRules)
        val keyHandler = remember(onNavigateUp, i, cast) {
            CastNavigationKeyHandler(onNavigateUp, i, cast)
        }
        CastAvatarItem(member, onClick, focusModifier.onPreviewKeyEvent(keyHandler))
    }
}
