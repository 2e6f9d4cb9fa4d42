/*
 * Turns movie ids into catalog items, either capped at a limit or filtered through
 * withoutDocumentaries.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

/**
 * Truncates before building, and this overload keeps documentaries.
 */
internal suspend fun SourceCatalogClient.movieItemsJob(movieIds: List<Int>, limit: Int): List<CatalogItem> =
    buildItems(movieIds.take(limit), false)

internal suspend fun SourceCatalogClient.movieItemsJob(popularMovieIds: List<Int>): List<CatalogItem> =
    buildItems(popularMovieIds, isTv = false).withoutDocumentaries()
