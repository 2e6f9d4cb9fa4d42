/*
 * Fetches one popularity-sorted discover page for a genre, seeds list snapshots from its results
 * and returns their ids; a null response or an empty page gives an empty list.
 */
package tv.lumen.browse.data.tmdb

internal fun discoverPageIds(
    client: TmdbClient,
    baseUrl: String,
    genreId: Int,
    page: Int,
    isTv: Boolean
): List<Int> {
    val json = client.getJson(
        "$baseUrl?with_genres=$genreId&sort_by=popularity.desc&page=$page"
    ) ?: return emptyList()
    val results = json.optJSONArray("results") ?: return emptyList()
    if (results.length() == 0) {
        return emptyList()
    }
    client.seedListSnapshots(results, isTv)
    return client.toIdList(results)
}
