/*
 * Fetches catalog items for many ids in parallel and returns those that resolved, in input order.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.CatalogItem

internal suspend fun SourceCatalogClient.buildItems(ids: Collection<Int>, isTv: Boolean): List<CatalogItem> {
        return coroutineScope {
            // Only the first 120 ids, by iteration order, are fetched.
            ids.take(120)
                .map { id -> async(Dispatchers.IO) { fetchCatalogItem(id, isTv) } }
                .awaitAll()
                .filterNotNull()
        }
    }
