package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

/** TMDB movie hidden-gem ids; empty on failure. */
internal suspend fun SourceCatalogClient.hiddenGemMoviesJob(): List<Int> = try {
  // Failures never propagate (cancellation does); a failed lookup just returns no ids.
  tmdb.hiddenGemMovieIds()
} catch (e: CancellationException) {
  throw e
} catch (_: Throwable) {
  emptyList()
}
