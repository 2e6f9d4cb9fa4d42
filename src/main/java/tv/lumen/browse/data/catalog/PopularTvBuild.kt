/*
 * Turns popular series ids into catalog items, then drops documentaries from the result.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

internal suspend fun SourceCatalogClient.popularTvBuild(popularTvIds: List<Int>): List<CatalogItem> =
    buildItems(popularTvIds, isTv = true).withoutDocumentaries()
