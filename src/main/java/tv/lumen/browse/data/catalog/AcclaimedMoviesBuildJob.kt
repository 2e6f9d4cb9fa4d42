/*
 * Builds catalog items from the given acclaimed ids as movies, then drops documentaries.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

internal suspend fun SourceCatalogClient.acclaimedMoviesBuildJob(acclaimedMovieIds: List<Int>): List<CatalogItem> =
    buildItems(acclaimedMovieIds, false).withoutDocumentaries()
