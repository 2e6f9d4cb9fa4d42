/*
 * Fetches only the first page of TV search hits, with an empty list when the request fails or the
 * results array is missing.
 */
package tv.lumen.browse.data.tmdb

internal fun searchTvHits(
    client: TmdbClient,
    encoded: String,
    adultParam: String,
): List<TmdbSearchHit> {
    val url = "https://api.themoviedb.org/3/search/tv?query=$encoded&include_adult=$adultParam&page=1"
    val j = client.getJson(url)
    return j?.optJSONArray("results")?.let { client.toSearchHits(it, true) } ?: emptyList()
}
