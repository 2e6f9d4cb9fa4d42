/*
 * Fetches new-release movie ids via tmdb; failures give an empty list, and cancellation is
 * rethrown.
 */
package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun SourceCatalogClient.newReleaseJob(): List<Int> =
    runCatching { tmdb.newReleaseMovieIds() }.getOrElse { if (it is CancellationException) throw it else emptyList() }
