package tv.lumen.browse.ui.player

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.PlaybackState

/**
 * Resolves [request] through [CatalogRepository]; any failure becomes a
 * generic `PlaybackState.Failed`.
 */
internal suspend fun resolvePlaybackOrFail(request: PlaybackRequest): PlaybackState =
    runCatching { CatalogRepository.resolvePlayback(request) }
        .getOrElse { e ->
            if (e is CancellationException) throw e
            // The cause is logged; every failure shows this same message.
            Log.w("PlaybackResolver", "Playback resolution failed", e)
            PlaybackState.Failed("Could not start playback.")
        }
