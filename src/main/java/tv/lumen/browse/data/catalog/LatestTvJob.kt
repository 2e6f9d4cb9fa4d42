/*
 * Fetches latest TV ids via tmdb; other failures yield an empty list, while cancellation
 * propagates.
 */
package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun SourceCatalogClient.latestTvJob(): List<Int> =
    runCatching { tmdb.latestTvIds() }.getOrElse { if (it is CancellationException) throw it else emptyList() }
