package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

/** Builds movie hidden-gem items without documentaries. */
internal suspend fun SourceCatalogClient.hiddenGemMoviesBuildJob(
  hiddenGemMovieIds: List<Int>,
): List<CatalogItem> = buildItems(hiddenGemMovieIds, isTv = false)
  .withoutDocumentaries()
