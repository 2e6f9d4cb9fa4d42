/*
 * Fetches three TV id lists concurrently: shows first aired since through today by popularity, the
 * same range newest-first (both with at least 5 votes), then the on-the-air list.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Recent-release sorts, fetched in parallel; one id list per query. */
internal suspend fun TmdbClient.latestTvBatches(since: String, today: String): List<List<Int>> =
    coroutineScope {
        // Results keep this order, and any failure cancels the rest.
        listOf(
            async { pagedResultIds("discover/tv?sort_by=popularity.desc&first_air_date.gte=$since&first_air_date.lte=$today&vote_count.gte=5", 2, true) },
            async { pagedResultIds("discover/tv?sort_by=first_air_date.desc&first_air_date.gte=$since&first_air_date.lte=$today&vote_count.gte=5", 2, true) },
            async { pagedResultIds("tv/on_the_air", 1, true) },
        ).awaitAll()
    }
