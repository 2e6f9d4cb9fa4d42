/*
 * Builds TV catalog items from at most limit ids, without documentary filtering.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem

internal suspend fun SourceCatalogClient.tvItemsJob(tvIds: List<Int>, limit: Int): List<CatalogItem> =
    buildItems(tvIds.take(limit), true)
