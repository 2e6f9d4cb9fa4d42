/*
 * Fetches pages 1 through pages of one listing in parallel on the IO dispatcher and merges their
 * ids, dropping duplicates.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.pagedResultIdsAll(
    path: String,
    pages: Int,
    client: TmdbClient,
    isTv: Boolean,
): List<Int> {
    // Append the page parameter with '&' when the path already carries a query string
    val joiner = if (path.contains("?")) "&" else "?"
    // A pages value of zero or less gives an empty range and an empty result.
    val jobs = (1..pages).map { page ->
        async(Dispatchers.IO) { pagedResultIdsPerPage(client, path, joiner, page, isTv) }
    }
    // LinkedHashSet keeps first-seen order by page, so an id found on pages 1 and 3 stays at its
    // page-1 position.
    val merged = LinkedHashSet<Int>()
    jobs.awaitAll().forEach { merged.addAll(it) }
    return merged.toList()
}
