package tv.lumen.browse.ui.player

import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.PlaybackState

/**
 * Resolves [request] through [CatalogRepository]; any failure becomes a
 * generic `PlaybackState.Failed`.
 */
internal suspend fun resolvePlaybackOrFail(request: PlaybackRequest): PlaybackState =
    runCatching { CatalogRepository.resolvePlayback(request) }
        .getOrElse {
            // The cause is dropped, so every failure shows this same message.
            PlaybackState.Failed("Could not start playback.")
        }
