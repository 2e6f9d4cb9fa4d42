package tv.lumen.browse.ui.player

import android.content.Context

import tv.lumen.browse.data.ScrubCellDecoder
import tv.lumen.browse.data.ThumbnailStoryboard

// Pre-decodes the scrub cues in the background so the seek-time cell
// lookup is a cache hit.
private suspend fun prepareScrubCues(
    context: Context?,
    cues: List<ThumbnailStoryboard.Cue>,
) {
    // A null context throws NullPointerException here, so callers must pass one.
    ScrubCellDecoder.prepareForScrub(context!!, cues)
}
