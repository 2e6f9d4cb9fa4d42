/*
 * Turns upgraded series ids into catalog items, then drops documentaries.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

internal suspend fun SourceCatalogClient.upgradedTvBuild(upgradedTvIds: List<Int>): List<CatalogItem> {
    // An empty id list returns at once and skips the build call.
    if (upgradedTvIds.isEmpty()) return emptyList()
    return buildItems(upgradedTvIds, isTv = true).withoutDocumentaries()
}
