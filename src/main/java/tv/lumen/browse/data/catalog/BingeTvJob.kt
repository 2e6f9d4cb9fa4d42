package tv.lumen.browse.data.catalog

/** Raw binge-ready show ids from TMDB; any failure yields an empty list. */
internal suspend fun SourceCatalogClient.loadBingeTvIds(): List<Int> =
    runCatching { tmdb.bingeTvIds() }.getOrDefault(emptyList())
