/*
 * Fetches two movie id lists concurrently for releases dated since through today: newest-first
 * with at least 15 votes, then by popularity with at least 5.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Recent-release sorts, fetched in parallel; one id list per query. */
internal suspend fun TmdbClient.latestMovieBatches(since: String, today: String): List<List<Int>> =
    coroutineScope {
        // awaitAll keeps this order, and one failed query cancels the other.
        listOf(
            async { pagedResultIds("discover/movie?sort_by=primary_release_date.desc&primary_release_date.gte=$since&primary_release_date.lte=$today&vote_count.gte=15", 2, false) },
            async { pagedResultIds("discover/movie?sort_by=popularity.desc&primary_release_date.gte=$since&primary_release_date.lte=$today&vote_count.gte=5", 2, false) },
        ).awaitAll()
    }
