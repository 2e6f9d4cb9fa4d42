package tv.lumen.browse.ui.detail

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import tv.lumen.browse.data.SeasonItem

/**
 * On a Right press on a season entry that has episodes, selects that season and raises the flag
 * asking for its first episode to take focus.
 */
internal class EpisodeRightKeyHandler(
    private val entry: SeasonItem,
    private val index: Int,
    private val selectedSeason: MutableIntState,
    private val focusFirstEpisode: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean =
        if (keyEvent.type == KeyEventType.KeyDown &&
            keyEvent.key == Key.DirectionRight &&
            entry.episodes.isNotEmpty()
        ) {
            selectedSeason.intValue = index
            focusFirstEpisode.value = true
            true
        } else {
            false
        }
}
