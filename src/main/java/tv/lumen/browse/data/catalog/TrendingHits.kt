package tv.lumen.browse.data.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.lumen.browse.data.tmdb.TmdbSearchHit

/** Weekly trending movies and shows, fetched in parallel and interleaved into one list. */
internal suspend fun CoroutineScope.trendingHits(
    client: SourceCatalogClient,
    page: Int,
): List<TmdbSearchHit> {
    // Both fetches start before either is awaited, so the page takes about as long as the slower
    // request rather than both combined.
    val movies = async { client.tmdb.fetchPagedHits("trending/movie/week", page, false) }
    val shows = async { client.tmdb.fetchPagedHits("trending/tv/week", page, true) }
    return client.interleaveHits(movies.await(), shows.await())
}
