/*
 * Requests one page of TV shows rated at least 7.4, with 80 to 600 votes, best-rated first.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal suspend fun SourceCatalogClient.votedTvHitsJob(page: Int): List<TmdbSearchHit> {
    val path =
        "discover/tv?sort_by=vote_average.desc" +
            "&vote_count.gte=80&vote_count.lte=600" +
            "&vote_average.gte=7.4"
    return tmdb.fetchPagedHits(path, page, true)
}
