package tv.lumen.browse.ui.player

import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.ScrubThumbCdn
import tv.lumen.browse.data.isAnime
import tv.lumen.browse.data.isTv
import tv.lumen.browse.data.catalog.tmdbIdOrNull

/**
 * Advisory warm-up of the storyboard CDN lease for the requested title or
 * episode. Failures are ignored, so this never gates playback. Anime is
 * skipped, as are series requests without a valid season and episode.
 */
internal fun leaseScrubThumbs(request: PlaybackRequest) {
    if (request.item.isAnime) return
    val tmdbId = request.item.tmdbIdOrNull() ?: return
    // An episode request counts as a series even if the item is not TV.
    val isSeries = request.item.isTv || request.isEpisode
    // A series with a zero or negative season or episode returns before any prefix is built.
    if (isSeries && (request.season <= 0 || request.episode <= 0)) return
    // Errors from building the prefix or warming the lease are swallowed.
    runCatching {
        ScrubThumbCdn.warmLease(
            ScrubThumbCdn.prefixFor(
                tmdbId = tmdbId,
                isTv = isSeries,
                season = request.season,
                episode = request.episode,
            )
        )
    }
}
