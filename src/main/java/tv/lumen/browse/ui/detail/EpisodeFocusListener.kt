package tv.lumen.browse.ui.detail

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusState

/**
 * Records this episode row's index whenever the row gains focus, so lastEpisodeIndex always holds
 * the latest focused episode.
 */
internal class EpisodeFocusListener(
    private val index: Int,
    private val lastEpisodeIndex: MutableIntState,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        if (state.isFocused) lastEpisodeIndex.intValue = index
    }
}
