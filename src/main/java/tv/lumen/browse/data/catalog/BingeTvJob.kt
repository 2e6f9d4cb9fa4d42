package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

/** Raw binge-ready show ids from TMDB; any failure yields an empty list. */
internal suspend fun SourceCatalogClient.loadBingeTvIds(): List<Int> =
    runCatching { tmdb.bingeTvIds() }.getOrElse { if (it is CancellationException) throw it else emptyList() }
