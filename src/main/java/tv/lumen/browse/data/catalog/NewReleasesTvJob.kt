/*
 * Builds the new-release TV row: the latest TV ids from VidsparkIndex lead, then the new-release
 * ids clipped to the allow set, capped together at rowLimit. Built items drop documentaries and
 * are split back by source, and only recent releases remain.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.Deferred
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.onlyRecentReleases
import tv.lumen.browse.data.vidspark.VidsparkIndex
import tv.lumen.browse.data.withoutDocumentaries

internal suspend fun newReleasesTvJob(
    client: SourceCatalogClient,
    newReleaseTvJob: Deferred<List<Int>>,
    tvAllow: Set<Int>,
    rowLimit: Int,
): List<CatalogItem> {
    // Vidspark's latest TV ids first, then the clipped new-release ids.
    val latestIds = VidsparkIndex.latestTvIds()
    val clipped = client.clipToAllow(newReleaseTvJob.await(), tvAllow, rowLimit)
    // A duplicate id keeps its first, latest-feed position, and ids past rowLimit are never built.
    val candidates = (latestIds + clipped).distinct().take(rowLimit)
    val items = (
        client.buildItems(ids = candidates, isTv = true)
    ).withoutDocumentaries()
    val byId = items.associateBy { it.id }
    val latestItems = latestIds.mapNotNull { byId[it.toString()] }
    val recentLatest = latestItems.onlyRecentReleases()
    val clippedItems = clipped.mapNotNull { byId[it.toString()] }
    // A blank release date falls back to the year, compared as text.
    val sortedClipped = clippedItems
        .onlyRecentReleases()
        .sortedByDescending { it.releaseDate.ifBlank { it.year } }
    return (recentLatest + sortedClipped).distinctBy { it.id }
}
