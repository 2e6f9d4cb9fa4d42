package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

/** TMDB blockbuster movie ids; empty on failure. */
internal suspend fun SourceCatalogClient.blockbusterMoviesJob(): List<Int> = try {
  // Any Throwable from this fetch but cancellation yields an empty list instead.
  tmdb.blockbusterMovieIds()
} catch (e: CancellationException) {
  throw e
} catch (_: Throwable) {
  emptyList()
}
