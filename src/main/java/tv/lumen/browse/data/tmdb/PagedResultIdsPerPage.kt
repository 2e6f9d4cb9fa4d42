/*
 * Loads one results page and returns its ids, or an empty list when the request fails or the
 * results array is missing or empty.
 */
package tv.lumen.browse.data.tmdb

internal fun pagedResultIdsPerPage(
    client: TmdbClient,
    path: String,
    joiner: String,
    page: Int,
    isTv: Boolean,
): List<Int> {
    val json = client.getJson("https://api.themoviedb.org/3/$path${joiner}page=$page") ?: return emptyList()
    val arr = json.optJSONArray("results") ?: return emptyList()
    if (arr.length() == 0) return emptyList()
    client.seedListSnapshots(arr, isTv)
    return client.toIdList(arr)
}
