/*
 * Fetches popular TV ids; failures other than cancellation give an empty list.
 */
package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun popularTvJob(client: SourceCatalogClient): List<Int> =
    runCatching { client.tmdb.popularTvIds() }.getOrElse { if (it is CancellationException) throw it else emptyList() }
