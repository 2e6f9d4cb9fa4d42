package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

/** Builds blockbuster movie items without documentaries. */
internal suspend fun SourceCatalogClient.blockbusterMoviesBuildJob(
  blockbusterMovieIds: List<Int>,
): List<CatalogItem> = buildItems(blockbusterMovieIds, isTv = false)
  .withoutDocumentaries()
