package tv.lumen.browse.data.catalog

import kotlinx.coroutines.Deferred
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.onlyRecentReleases
import tv.lumen.browse.data.vidspark.VidsparkIndex
import tv.lumen.browse.data.withoutDocumentaries

internal suspend fun newReleasesJob(
    client: SourceCatalogClient,
    newReleaseJob: Deferred<List<Int>>,
    movieAllow: Set<Int>,
    rowLimit: Int,
): List<CatalogItem> {
    // Vidspark's latest movie ids lead, followed by the clipped new-release ids.
    val latestIds = VidsparkIndex.latestMovieIds()
    val clipped = client.clipToAllow(newReleaseJob.await(), movieAllow, rowLimit)
    // distinct keeps the first occurrence, so an id in both lists counts as latest; latest ids
    // alone can fill rowLimit and push out clipped ones.
    val candidates = (latestIds + clipped).distinct().take(rowLimit)
    val items = (
        client.buildItems(ids = candidates, isTv = false)
    ).withoutDocumentaries()
    // Keep only recent releases; the latest feed keeps its order, the rest is sorted newest first.
    val byId = items.associateBy { it.id }
    // Ids with no built item, including filtered documentaries, are skipped.
    val latestItems = latestIds.mapNotNull { byId[it.toString()] }
    val recentLatest = latestItems.onlyRecentReleases()
    val clippedItems = clipped.mapNotNull { byId[it.toString()] }
    val sortedClipped = clippedItems
        .onlyRecentReleases()
        .sortedByDescending { it.releaseDate.ifBlank { it.year } }
    return (recentLatest + sortedClipped).distinctBy { it.id }
}
