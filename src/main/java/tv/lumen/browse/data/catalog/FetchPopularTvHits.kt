/*
 * Fetches one page of TV hits first aired between yearAgoSince and today, most popular first,
 * through tmdb.fetchPagedHits.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal suspend fun SourceCatalogClient.fetchPopularTvHits(
    page: Int,
    today: String,
    yearAgoSince: String,
    minRecentYear: Int,
): List<TmdbSearchHit> {
    // The vote floor is 5, looser than the date-sorted query's 10.
    val queryTail =
        "discover/tv?sort_by=popularity.desc&first_air_date.gte=$yearAgoSince" +
            "&first_air_date.lte=$today&vote_count.gte=5"
    return tmdb.fetchPagedHits(queryTail, page, defaultTv = true, minRecentYear = minRecentYear)
}
