package tv.lumen.browse.data.catalog

internal suspend fun popularTvJob(client: SourceCatalogClient): List<Int> =
    runCatching { client.tmdb.popularTvIds() }.getOrElse { emptyList() }
