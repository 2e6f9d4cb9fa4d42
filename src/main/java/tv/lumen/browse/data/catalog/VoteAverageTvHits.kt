/*
 * Fetches one page of TV shows by descending average rating, filtered to at least 500 votes and an
 * average of 7.7 or more.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal class VoteAverageTvHits(
    private val client: SourceCatalogClient,
    private val page: Int,
) {
    suspend operator fun invoke(): List<TmdbSearchHit> {
        return client.tmdb.fetchPagedHits(
            "discover/tv?sort_by=vote_average.desc&vote_count.gte=500&vote_average.gte=7.7",
            page,
            true,
        )
    }
}
