/*
 * Merges the per-page ids of a genre discover listing in page order, keeping each id's first
 * appearance only.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.coroutineScope

internal suspend fun discoverIds(
    pages: Int,
    client: TmdbClient,
    baseUrl: String,
    genreId: Int,
    isTv: Boolean
): List<Int> = coroutineScope {
    discoverPerPage(pages, client, baseUrl, genreId, isTv).flatten().distinct()
}
