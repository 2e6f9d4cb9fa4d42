/*
 * Fetches one page of TMDB discover series hits as a source for a genre row.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

// Popular Japanese animation series (genre 16, origin JP).
internal suspend fun SourceCatalogClient.genreTvHits(moviesOnly: Boolean, page: Int): List<TmdbSearchHit> {
    // A movies-only request gets an empty page without making any network call.
    if (moviesOnly) return emptyList()
    return tmdb.fetchPagedHits(
        "discover/tv?with_genres=16&with_origin_country=JP&sort_by=popularity.desc",
        page,
        defaultTv = true,
    )
}
