/*
 * Builds catalog items for the trending ids with buildItems(ids, false), then passes them through
 * withoutDocumentaries.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

/**
 * An empty id list from trendingMoviesJob is passed straight to buildItems, and errors from
 * buildItems propagate.
 */
suspend fun trendingMoviesJobBuild(client: SourceCatalogClient, trendingMovieIds: List<Int>): List<CatalogItem> =
    client.buildItems(trendingMovieIds, false).withoutDocumentaries()
