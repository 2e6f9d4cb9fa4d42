package tv.lumen.browse.data.catalog

/** Raw acclaimed-show ids from TMDB; any failure yields an empty list. */
internal suspend fun SourceCatalogClient.loadAcclaimedTvIds(): List<Int> =
    runCatching { tmdb.acclaimedTvIds() }.getOrDefault(emptyList())
