package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

/** Raw currently-airing TV-show ids from TMDB; any failure yields an empty list. */
internal suspend fun SourceCatalogClient.loadAiringTvIds(): List<Int> =
    runCatching { tmdb.airingTvIds() }.getOrElse { if (it is CancellationException) throw it else emptyList() }
