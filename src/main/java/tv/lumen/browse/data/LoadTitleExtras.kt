/*
 * Fetches the cast and, for TV titles, the episode seasons at the same time within the caller's
 * scope, and pairs the two results once both finish.
 */
package tv.lumen.browse.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadTitleExtras(
    resolved: CatalogItem,
    tmdb: Int,
): Pair<List<CastMember>, List<SeasonItem>> {
    val castDeferred = async {
        // An empty cached list counts as a miss, and a failed fetch gives an empty cast instead of
        // throwing.
        CatalogRepository.castCache.get(resolved.id)?.takeIf { it.isNotEmpty() } ?: runCatching {
            if (resolved.isTv) CatalogRepository.tmdbClient.tvCast(tmdb) else CatalogRepository.tmdbClient.movieCast(tmdb)
        }.getOrDefault(emptyList())
    }
    val seasonsDeferred = async {
        if (resolved.isTv) CatalogRepository.loadEpisodeSeasons(resolved) else emptyList()
    }
    return castDeferred.await() to seasonsDeferred.await()
}
