package tv.lumen.browse.data.catalog

/** Raw acclaimed-movie ids from TMDB; any failure yields an empty list. */
internal suspend fun SourceCatalogClient.loadAcclaimedMovieIds(): List<Int> =
    runCatching { tmdb.acclaimedMovieIds() }.getOrDefault(emptyList())
