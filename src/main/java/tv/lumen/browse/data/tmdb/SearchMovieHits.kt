/*
 * Fetches one page of movie search hits, with an empty list when the request fails or the results
 * array is missing.
 */
package tv.lumen.browse.data.tmdb

internal fun searchMovieHits(
    client: TmdbClient,
    encoded: String,
    adultParam: String,
    page: Int,
): List<TmdbSearchHit> {
    val url = "https://api.themoviedb.org/3/search/movie?query=$encoded&include_adult=$adultParam&page=$page"
    val j = client.getJson(url)
    return j?.optJSONArray("results")?.let { client.toSearchHits(it, false) } ?: emptyList()
}
