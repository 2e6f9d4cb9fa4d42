/*
 * Turns trending series ids into catalog items, then drops documentaries from the result.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

internal suspend fun SourceCatalogClient.trendingTvBuild(trendingTvIds: List<Int>): List<CatalogItem> =
    buildItems(trendingTvIds, isTv = true).withoutDocumentaries()
