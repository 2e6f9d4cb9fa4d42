/*
 * Runs the top-rated movie and show lookups for the same page concurrently and merges them with
 * the client's interleaving.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal class MergedTopRatedHits(
    private val client: SourceCatalogClient,
    private val page: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<TmdbSearchHit> {
        val movieDeferred = scope.async {
            topRatedMovieHits(client, page)
        }

        val tvDeferred = scope.async {
            topRatedShowHits(client, page)
        }

        // Awaiting movies first sets only the order of waiting, since both requests are already
        // running.
        val movies = movieDeferred.await()
        val tvs = tvDeferred.await()

        return client.interleaveHits(movies, tvs)
    }
}
