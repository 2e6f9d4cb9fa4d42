package tv.lumen.browse.data.catalog

internal suspend fun popularMoviesJob(client: SourceCatalogClient): List<Int> =
    runCatching { client.tmdb.popularMovieIds() }.getOrElse { emptyList() }
