package tv.lumen.browse.ui.detail

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

import tv.lumen.browse.data.SeasonItem

/**
 * Keeps focus from leaving an episode row to the right, and stops Up on the first episode and Down
 * on the last.
 */
internal class EpisodeFocusProperties(
    private val index: Int,
    private val season: SeasonItem,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.right = FocusRequester.Cancel
        if (index == 0) focusProperties.up = FocusRequester.Cancel
        // With a single episode, index 0 is also lastIndex, so both Up and Down are cancelled.
        if (index == season.episodes.lastIndex) focusProperties.down = FocusRequester.Cancel
    }
}
