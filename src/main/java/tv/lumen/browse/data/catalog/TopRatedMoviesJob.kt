package tv.lumen.browse.data.catalog

suspend fun topRatedMoviesJob(client: SourceCatalogClient): List<Int> {
    // Any failure, whatever its type, gives an empty list instead of propagating.
    return try {
        client.tmdb.topRatedMovieIds()
    } catch (_: Throwable) {
        emptyList()
    }
}
