package tv.lumen.browse.data.catalog

/**
 * Any failure yields an empty list, leaving this row empty rather than failing.
 */
internal suspend fun SourceCatalogClient.latestMoviesJob(): List<Int> =
    runCatching { tmdb.latestMovieIds() }.getOrDefault(emptyList())
