package tv.lumen.browse.data.catalog

/**
 * Any failure yields an empty list, leaving the TV row empty instead.
 */
internal suspend fun SourceCatalogClient.latestTvJob(): List<Int> =
    runCatching { tmdb.latestTvIds() }.getOrDefault(emptyList())
