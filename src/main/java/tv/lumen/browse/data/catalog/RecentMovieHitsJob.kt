/*
 * Builds a movie discover path from the date bounds, then leaves paging and any extra filtering to
 * tmdb.fetchPagedHits.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

/**
 * recentSince and today go into the query string unchanged, so callers must pass them in the date
 * form the API accepts.
 */
internal suspend fun SourceCatalogClient.recentMovieHitsJob(
    recentSince: String,
    today: String,
    page: Int,
    minRecentYear: Int,
): List<TmdbSearchHit> {
    // Популярные фильмы, вышедшие между recentSince и today, с минимумом голосов.
    val path =
        "discover/movie?sort_by=popularity.desc" +
            "&primary_release_date.gte=$recentSince&primary_release_date.lte=$today" +
            "&vote_count.gte=5"
    return tmdb.fetchPagedHits(path, page, false, minRecentYear)
}
