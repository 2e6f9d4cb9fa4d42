/*
 * Builds catalog items for the given ids with buildItems(ids, true), then passes them through
 * withoutDocumentaries.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

/**
 * Same steps as the movie builder, but with the flag set to true; buildItems errors are not
 * caught.
 */
suspend fun topRatedTvBuildJob(client: SourceCatalogClient, topRatedTvIds: List<Int>): List<CatalogItem> =
    client.buildItems(topRatedTvIds, true).withoutDocumentaries()
