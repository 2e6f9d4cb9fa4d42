/*
 * Builds catalog items for the given ids with buildItems(ids, false), then passes them through
 * withoutDocumentaries.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

/**
 * Nothing is caught here, so errors from buildItems reach the caller.
 */
suspend fun topRatedMoviesBuildJob(client: SourceCatalogClient, topRatedMovieIds: List<Int>): List<CatalogItem> =
    client.buildItems(topRatedMovieIds, false).withoutDocumentaries()
