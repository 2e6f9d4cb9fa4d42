package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

/** Acclaimed-show tiles for the given ids, stripped of documentaries. */
internal suspend fun SourceCatalogClient.buildAcclaimedTvItems(ids: List<Int>): List<CatalogItem> =
    buildItems(ids, true).withoutDocumentaries()
