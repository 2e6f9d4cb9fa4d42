package tv.lumen.browse.data.catalog

/** Raw currently-airing TV-show ids from TMDB; any failure yields an empty list. */
internal suspend fun SourceCatalogClient.loadAiringTvIds(): List<Int> =
    runCatching { tmdb.airingTvIds() }.getOrDefault(emptyList())
