/*
 * Fetches one page of movies by descending average rating, filtered to at least 1800 votes and an
 * average of 7.4 or more.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal class VoteAverageMovieHits(
    private val client: SourceCatalogClient,
    private val page: Int,
) {
    suspend operator fun invoke(): List<TmdbSearchHit> {
        return client.tmdb.fetchPagedHits(
            "discover/movie?sort_by=vote_average.desc&vote_count.gte=1800&vote_average.gte=7.4",
            page,
            false,
        )
    }
}
