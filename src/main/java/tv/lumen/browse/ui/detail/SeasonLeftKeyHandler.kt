package tv.lumen.browse.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * On a Left press, sends focus back to the requester of the currently selected season and consumes
 * the key.
 */
internal class SeasonLeftKeyHandler(
    private val itemScope: LazyItemScope,
    private val seasonRequesters: List<FocusRequester>,
    private val selectedSeason: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean =
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionLeft) {
            // Any exception from the lookup or from requestFocus is discarded, for example when
            // selectedSeason is past the end of seasonRequesters. The key is consumed either way.
            runCatching {
                seasonRequesters[selectedSeason.intValue].requestFocus()
            }
            true
        } else {
            false
        }
}
