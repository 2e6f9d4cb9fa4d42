/*
 * Awaits the deferred TV id list, runs it through clipToAllow with tvAllow and rowLimit, builds TV
 * items, then applies withoutDocumentaries and onlyLatestReleases.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.Deferred
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.onlyLatestReleases
import tv.lumen.browse.data.withoutDocumentaries

internal suspend fun SourceCatalogClient.latestTvBuildJob(
    latestTvJob: Deferred<List<Int>>,
    tvAllow: Set<Int>,
    rowLimit: Int,
): List<CatalogItem> = buildItems(clipToAllow(latestTvJob.await(), tvAllow, rowLimit), isTv = true)
    .withoutDocumentaries()
    .onlyLatestReleases()
