package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

/** Raw acclaimed-show ids from TMDB; any failure yields an empty list. */
internal suspend fun SourceCatalogClient.loadAcclaimedTvIds(): List<Int> =
    runCatching { tmdb.acclaimedTvIds() }.getOrElse { if (it is CancellationException) throw it else emptyList() }
