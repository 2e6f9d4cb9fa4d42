package tv.lumen.browse.data.catalog

suspend fun trendingMoviesJob(client: SourceCatalogClient): List<Int> {
    // Failures of any kind become an empty list rather than propagating.
    return try {
        client.tmdb.trendingMovieIds()
    } catch (_: Throwable) {
        emptyList()
    }
}
