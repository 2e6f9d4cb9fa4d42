/*
 * Sends right-hand focus from a season entry to episodeEntryRequester only when that season has
 * episodes. An empty season keeps the default right move.
 */
package tv.lumen.browse.ui.player

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import tv.lumen.browse.data.SeasonItem

internal class EpisodeSheetEntryFocusProperties(
    private val item: SeasonItem,
    private val episodeEntryRequester: FocusRequester,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        if (item.episodes.isNotEmpty()) focusProperties.right = episodeEntryRequester
    }
}
