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
  // Waits for the latest-movie ids, then clips them by movieAllow and rowLimit before any items
  // are built.
  val clipped: List<Int> = latestMoviesJob.await().clipToAllow(movieAllow, rowLimit)
  return clipped.buildItems(isTv = false)
    .let(::withoutDocumentaries)
    // Keep only the latest releases.
    .let(::onlyLatestReleases)
}
