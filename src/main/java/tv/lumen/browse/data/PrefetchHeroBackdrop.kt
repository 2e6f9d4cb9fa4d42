/*
 * Resolves an item's hero backdrop through CatalogRepository, discarding the result and any
 * failure.
 */
package tv.lumen.browse.data

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.prefetchHeroBackdrop(item: CatalogItem) {
    runCatching { CatalogRepository.resolveHeroBackdrop(item) }
}
