/*
 * Fetches one page of TMDB discover movie hits as a source for a genre row.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

// Popular Japanese animation movies (genre 16, origin JP).
internal suspend fun SourceCatalogClient.genreMovieHits(tvOnly: Boolean, page: Int): List<TmdbSearchHit> {
    // A series-only request gets an empty page without making any network call.
    if (tvOnly) return emptyList()
    return tmdb.fetchPagedHits(
        "discover/movie?with_genres=16&with_origin_country=JP&sort_by=popularity.desc",
        page,
        defaultTv = false,
    )
}
