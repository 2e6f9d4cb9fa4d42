/*
 * Loads a genre's page through CatalogRepository, discarding the result and any failure.
 */
package tv.lumen.browse.data

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.prefetchGenre(name: String) {
    runCatching { CatalogRepository.pageForGenre(name) }
}
