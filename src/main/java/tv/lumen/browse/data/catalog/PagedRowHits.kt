package tv.lumen.browse.data.catalog

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal suspend fun SourceCatalogClient.pagedRowHits(page: Int): List<TmdbSearchHit> {
    return coroutineScope {
        val movies = async { tmdb.fetchPagedHits("movie/popular", page, isTv = false) }
        val series = async { tmdb.fetchPagedHits("tv/popular", page, isTv = true) }
        // Both lists load concurrently; interleaving waits for both, and either failing cancels
        // the other.
        interleaveHits(movies.await(), series.await())
    }
}
