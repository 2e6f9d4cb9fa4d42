package tv.lumen.browse.data.catalog

suspend fun trendingTvJob(client: SourceCatalogClient): List<Int> {
    // Any thrown error becomes an empty list, so callers never see it.
    return try {
        client.tmdb.trendingTvIds()
    } catch (_: Throwable) {
        emptyList()
    }
}
