/*
 * Starts one async fetch for each page from 1 to pages and awaits them all, keeping page order;
 * pages below 1 starts no fetch.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.discoverPerPage(
    pages: Int,
    client: TmdbClient,
    baseUrl: String,
    genreId: Int,
    isTv: Boolean
): List<List<Int>> =
    (1..pages).map { page ->
        async { discoverPageIds(client, baseUrl, genreId, page, isTv) }
    }.awaitAll()
