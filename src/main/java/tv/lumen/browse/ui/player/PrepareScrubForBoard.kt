package tv.lumen.browse.ui.player

import android.content.Context

import tv.lumen.browse.data.ScrubCellDecoder
import tv.lumen.browse.data.ScrubStoryboardResolver

/** Pre-decodes the cues of a resolved storyboard for scrubbing. */
internal suspend fun prepareScrubForBoard(
    context: Context?,
    board: ScrubStoryboardResolver.ResolvedStoryboard,
) {
    // The context must be non-null; a null one throws NullPointerException here.
    ScrubCellDecoder.prepareForScrub(context!!, board.cues)
}
