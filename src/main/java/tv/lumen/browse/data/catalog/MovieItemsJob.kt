package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem

/**
 * Truncates before building, so only the first limit ids are built.
 */
internal suspend fun SourceCatalogClient.movieItemsJob(movieIds: List<Int>, limit: Int): List<CatalogItem> =
    buildItems(movieIds.take(limit), false)
