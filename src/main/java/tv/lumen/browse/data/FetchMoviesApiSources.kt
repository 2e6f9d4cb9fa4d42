/*
 * Asks one playback provider for sources for a title, season and episode, turning a missing id or
 * any non-cancellation failure into an empty list.
 */
package tv.lumen.browse.data

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun fetchMoviesApiSources(
    tmdb: Int?,
    se: Int,
    ep: Int,
    targetLang: String,
    resolved: CatalogItem,
): List<PlaybackSource> = if (tmdb == null) {
    emptyList()
} else {
    // Cancellation is rethrown so coroutine cancellation still propagates; other errors are logged
    // with the item's title and yield an empty list.
    runCatching { CatalogRepository.moviesApi.playSources(tmdb, se, ep, targetLang) }
        .onFailure { if (it is CancellationException) throw it; Log.e("LumenCatalog", "moviesapi failed for ${resolved.title}", it) }
        .getOrDefault(emptyList())
}
