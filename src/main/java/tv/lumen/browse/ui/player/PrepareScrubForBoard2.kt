package tv.lumen.browse.ui.player

import android.content.Context

import tv.lumen.browse.data.ScrubCellDecoder
import tv.lumen.browse.data.ScrubStoryboardResolver

/** Pre-decodes the cues of a resolved storyboard for scrubbing. */
private suspend fun prepareScrubForBoard(
    context: Context?,
    board: ScrubStoryboardResolver.ResolvedStoryboard,
) {
    // Throws NullPointerException for a null context; only the board's cues are decoded.
    ScrubCellDecoder.prepareForScrub(context!!, board.cues)
}
