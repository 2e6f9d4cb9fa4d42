/*
 * Fetches latest movie ids via tmdb; failures other than cancellation give an empty list.
 */
package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun SourceCatalogClient.latestMoviesJob(): List<Int> =
    runCatching { tmdb.latestMovieIds() }.getOrElse { if (it is CancellationException) throw it else emptyList() }
