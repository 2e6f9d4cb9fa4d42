/*
 * Requests one page of movies rated at least 7.2 whose vote counts fall in the 150–1600 band,
 * best-rated first.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal suspend fun SourceCatalogClient.votedMovieHitsJob(page: Int): List<TmdbSearchHit> {
    val path =
        "discover/movie?sort_by=vote_average.desc" +
            "&vote_count.gte=150&vote_count.lte=1600" +
            "&vote_average.gte=7.2"
    // Unlike recentMovieHitsJob, no minimum year is passed.
    return tmdb.fetchPagedHits(path, page, false)
}
