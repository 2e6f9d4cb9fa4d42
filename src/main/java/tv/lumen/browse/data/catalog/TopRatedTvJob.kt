package tv.lumen.browse.data.catalog

suspend fun topRatedTvJob(client: SourceCatalogClient): List<Int> {
    // Any thrown error yields an empty id list for the caller.
    return try {
        client.tmdb.topRatedTvIds()
    } catch (_: Throwable) {
        emptyList()
    }
}
