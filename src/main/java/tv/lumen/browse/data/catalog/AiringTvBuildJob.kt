package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

/** Currently-airing tiles for the given ids, stripped of documentaries. */
internal suspend fun SourceCatalogClient.buildAiringTvItems(ids: List<Int>): List<CatalogItem> =
    buildItems(ids, true).withoutDocumentaries()
