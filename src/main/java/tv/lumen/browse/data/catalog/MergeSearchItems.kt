/*
 * Builds catalog items from search hits by converting every hit concurrently, dropping hits that
 * yield nothing, then removing repeated items.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.tmdb.TmdbSearchHit

private suspend fun SourceCatalogClient.mergeSearchItems(
    rawHits: List<TmdbSearchHit>,
    toProbe: HashSet<String>,
): List<CatalogItem> = coroutineScope {
    val results = rawHits.map { hit ->
        async { searchItemOrNull(hit, toProbe) }
    }.awaitAll()
        .filterNotNull()

    val seenIds = HashSet<String>()
    // HashSet.add returns false for a repeated subjectType:id key, so only the first such item, in
    // rawHits order, survives.
    results.filter { item -> seenIds.add("${item.subjectType}:${item.id}") }
}
