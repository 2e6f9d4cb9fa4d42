/*
 * Fetches one page of high-revenue movies (at least 800 votes) and one page of TV shows sorted by
 * vote count (average at least 7.4) at the same time, then merges the two lists with the client's
 * interleaving.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal class MergedBlockbusterHits(
    private val client: SourceCatalogClient,
    private val page: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<TmdbSearchHit> {
        // Both requests start before either is awaited, so they run concurrently in the caller's
        // scope.
        val movieDeferred = scope.async {
            client.tmdb.fetchPagedHits(
                "discover/movie?sort_by=revenue.desc&vote_count.gte=800",
                page,
                false,
            )
        }

        val tvDeferred = scope.async {
            client.tmdb.fetchPagedHits(
                "discover/tv?sort_by=vote_count.desc&vote_average.gte=7.4",
                page,
                true,
            )
        }

        val movies = movieDeferred.await()
        val tvs = tvDeferred.await()

        return client.interleaveHits(movies, tvs)
    }
}
