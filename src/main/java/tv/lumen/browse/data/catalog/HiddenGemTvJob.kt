package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

/** TMDB TV hidden-gem ids; empty on failure. */
internal suspend fun SourceCatalogClient.hiddenGemTvJob(): List<Int> = try {
  // Every Throwable but cancellation is caught here, so callers see empty ids.
  tmdb.hiddenGemTvIds()
} catch (e: CancellationException) {
  throw e
} catch (_: Throwable) {
  emptyList()
}
