package tv.lumen.browse.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Warms the detail cache for the first few items of each target row.
 *
 * Waits briefly, then enriches every item whose cached detail has no synopsis yet.
 * Failures of a single enrich call are ignored.
 */
internal suspend fun CoroutineScope.prefetchRowDetails(targets: List<CatalogRow>) {
    delay(400L)
    for (row in targets) {
        // At most eight items per row are considered.
        for (item in row.items.take(8)) {
            ensureActive() // stop once the scope is cancelled
            // A missing cached detail also counts, so uncached items get enriched too.
            if (CatalogRepository.cachedDetail(item.id)?.synopsis.isNullOrBlank()) {
                runCatching { CatalogRepository.enrich(item) }
            }
        }
    }
}
