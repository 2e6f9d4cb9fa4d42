package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

/** Builds TV hidden-gem items without documentaries. */
internal suspend fun SourceCatalogClient.hiddenGemTvBuildJob(
  hiddenGemTvIds: List<Int>,
): List<CatalogItem> = buildItems(hiddenGemTvIds, isTv = true)
  .withoutDocumentaries()
