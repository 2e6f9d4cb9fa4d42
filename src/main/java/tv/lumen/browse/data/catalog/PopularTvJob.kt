package tv.lumen.browse.data.catalog

private suspend fun popularTvJob(client: SourceCatalogClient): List<Int> =
    runCatching { client.tmdb.popularTvIds() }.getOrElse { emptyList() }
