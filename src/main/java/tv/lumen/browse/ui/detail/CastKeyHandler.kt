/*
 * Handles Down presses by passing the cast list, its scroll state, the active cast index and the
 * cast focus requesters to focusCast.
 */
package tv.lumen.browse.ui.detail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import tv.lumen.browse.data.CastMember

internal class CastKeyHandler(
    private val inContinue: MutableState<Boolean>,
    private val cast: List<CastMember>,
    private val castListState: LazyListState,
    private val activeCastIndex: MutableIntState,
    private val castRequesters: List<FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // While inContinue is true, every key returns false and passes on to other handlers.
        if (inContinue.value) return false
        // The event is consumed only when focusCast returns true.
        return ev.type == KeyEventType.KeyDown &&
            ev.key == Key.DirectionDown &&
            focusCast(cast, castListState, activeCastIndex, castRequesters)
    }
}
