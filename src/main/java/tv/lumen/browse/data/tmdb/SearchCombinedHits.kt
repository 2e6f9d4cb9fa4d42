/*
 * Searches several movie result pages and the first TV page concurrently, then returns all movie
 * hits followed by TV hits, unsorted.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.searchCombinedHits(
    moviePages: IntRange,
    client: TmdbClient,
    encoded: String,
    adultParam: String,
): List<TmdbSearchHit> {
    val movieJobs = moviePages.map { page ->
        async { searchMovieHits(client, encoded, adultParam, page) }
    }
    val tvJob = async { searchTvHits(client, encoded, adultParam) }
    // Movie pages are flattened in range order, whichever request finishes first.
    val movieHits = movieJobs.awaitAll().flatten()
    val tvHits = tvJob.await()
    return movieHits + tvHits
}
