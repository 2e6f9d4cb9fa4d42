package tv.lumen.browse.data.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.lumen.browse.data.tmdb.TmdbSearchHit

/**
 * Fetches recent titles sorted by release date and by popularity in parallel
 * and merges both lists, date results first.
 */
internal suspend fun CoroutineScope.mergedRecentHits(
    client: SourceCatalogClient,
    yearAgoSince: String,
    today: String,
    page: Int,
    minRecentYear: Int,
): List<TmdbSearchHit> {
    val byDate = async { client.byDateHits(yearAgoSince, today, page, minRecentYear) }
    val byPopularity = async { client.byPopHits(yearAgoSince, today, page, minRecentYear) }

    val merged = byDate.await() + byPopularity.await()
    // A title appears once even when both discovery sorts return it.
    val seen = HashSet<Int>()
    // HashSet.add returns false for an id already seen, so the first copy wins and a title found
    // by both sorts keeps its place among the date results.
    return merged.filterTo(ArrayList()) { seen.add(it.tmdbId) }
}
