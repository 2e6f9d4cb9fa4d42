/*
 * Enriches a catalog item through the repository, returning the unchanged item if enrichment
 * throws.
 */
package tv.lumen.browse.ui.detail

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository

internal suspend fun enrichItem(item: CatalogItem): CatalogItem = runCatching {
    CatalogRepository.enrich(item)
}.getOrDefault(item)
