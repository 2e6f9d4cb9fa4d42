/*
 * Fetches popular movie ids; any failure except cancellation yields an empty list.
 */
package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun popularMoviesJob(client: SourceCatalogClient): List<Int> =
    runCatching { client.tmdb.popularMovieIds() }.getOrElse { if (it is CancellationException) throw it else emptyList() }
