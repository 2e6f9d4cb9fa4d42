package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

/** Top rated movies for the given page. */
internal suspend fun topRatedMovieHits(
    client: SourceCatalogClient,
    page: Int,
): List<TmdbSearchHit> = client.tmdb.fetchPagedHits("movie/top_rated", page, false)

/** Top rated shows for the given page. */
internal suspend fun topRatedShowHits(
    client: SourceCatalogClient,
    page: Int,
): List<TmdbSearchHit> = client.tmdb.fetchPagedHits("tv/top_rated", page, true)
