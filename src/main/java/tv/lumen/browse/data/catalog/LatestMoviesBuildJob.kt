/*
 * Awaits the latest movie ids, clips them against movieAllow and rowLimit, and builds movie items
 * without documentaries, keeping only latest releases.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.Deferred
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.onlyLatestReleases
import tv.lumen.browse.data.withoutDocumentaries

internal suspend fun SourceCatalogClient.latestMoviesBuildJob(
  latestMoviesJob: Deferred<List<Int>>,
  movieAllow: Set<Int>,
  rowLimit: Int,
): List<CatalogItem> {
  // Suspends until the deferred fetch completes; a failed Deferred rethrows its exception here.
  val clipped: List<Int> = clipToAllow(latestMoviesJob.await(), movieAllow, rowLimit)
  return buildItems(clipped, isTv = false)
    .withoutDocumentaries()
    // Keep only the latest releases.
    .onlyLatestReleases()
}
