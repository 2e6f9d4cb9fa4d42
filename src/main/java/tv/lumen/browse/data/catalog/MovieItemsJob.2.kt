package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

/**
 * Removes documentaries after building, so results can be fewer than popularMovieIds.
 */
internal suspend fun SourceCatalogClient.movieItemsJob(popularMovieIds: List<Int>): List<CatalogItem> =
    buildItems(popularMovieIds, tv = false).withoutDocumentaries()
