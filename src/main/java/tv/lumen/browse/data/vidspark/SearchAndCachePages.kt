package tv.lumen.browse.data.vidspark

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fetch movie pages + the TV page in PARALLEL into the cache. Each page runs
 * in its own runCatching, so a failed page doesn't cancel the others.
 */
internal suspend fun searchAndCachePages(
    moviePages: List<Int>,
    encodedQuery: String
) {
    coroutineScope {
        // All jobs start before any await, so the pages run concurrently.
        val movieJobs = moviePages.map { page ->
            async { fetchMovieSearchPage(encodedQuery, page) }
        }
        val tvJob = async { fetchTvSearchPage(encodedQuery) }
        // Results are discarded; each fetch has already caught its own failure.
        movieJobs.forEach { it.await() }
        tvJob.await()
    }
}
