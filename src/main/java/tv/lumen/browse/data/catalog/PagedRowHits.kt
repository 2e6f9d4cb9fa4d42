package tv.lumen.browse.data.catalog

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal suspend fun SourceCatalogClient.pagedRowHits(page: Int): List<TmdbSearchHit> {
    return coroutineScope {
        val movies = async { tmdb.fetchPagedHits("movie/popular", page, defaultTv = false) }
        val series = async { tmdb.fetchPagedHits("tv/popular", page, defaultTv = true) }
        // Both lists load concurrently; interleaving waits for both, and either failing cancels
        // the other.
        interleaveHits(movies.await(), series.await())
    }
}

/**
 * Runs the browse row fetches concurrently and returns the per-date list first, then the
 * popularity list merged in — deduped by id within this page (recent-by-date over most popular).
 */
private suspend fun SourceCatalogClient.pagedRowHits(
    yearAgoSince: String,
    today: String,
    page: Int,
    minRecentYear: Int,
): List<TmdbSearchHit> = coroutineScope {
    // Both asyncs start before either await, so the two requests run at the same time. A failed
    // fetch becomes an empty list, so the other list still comes through.
    val byDateJob = async {
        runCatching {
            discoverPageHits(mapOf(
                "sort_by" to "primary_release_date.desc",
                "primary_release_date.gte" to yearAgoSince,
                "primary_release_date.lte" to today,
                "vote_count.gte" to totalVoteFloor,
            ), page, minRecentYear, strict = true)
        }.getOrElse { emptyList() }
    }
    val byPopJob = async {
        // Most popular within the same date window.
        runCatching {
            discoverPageHits(mapOf(
                "sort_by" to "popularity.desc",
                "primary_release_date.gte" to yearAgoSince,
                "primary_release_date.lte" to today,
                "vote_count.gte" to totalVoteFloor,
            ), page, minRecentYear, strict = true)
        }.getOrElse { emptyList() }
    }
    val dateList = byDateJob.await()
    val popList = byPopJob.await()
    // The filter keeps the first copy of each tmdbId. The date list comes first, so for example
    // [3,5] + [5,7] gives [3,5,7].
    val seen = HashSet<Int>()
    (dateList + popList).filter { seen.add(it.tmdbId) }
}
