/*
 * Fetches one page of TV hits first aired between yearAgoSince and today, newest first, through
 * tmdb.fetchPagedHits.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal suspend fun SourceCatalogClient.fetchDateRecentTvHits(
    page: Int,
    today: String,
    yearAgoSince: String,
    minRecentYear: Int,
): List<TmdbSearchHit> {
    // The vote floor of 10 drops barely rated new shows.
    val queryTail =
        "discover/tv?sort_by=first_air_date.desc&first_air_date.gte=$yearAgoSince" +
            "&first_air_date.lte=$today&vote_count.gte=10"
    return tmdb.fetchPagedHits(queryTail, page, defaultTv = true, minRecentYear = minRecentYear)
}
