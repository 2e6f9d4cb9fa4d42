package tv.lumen.browse.data

/** Builds catalog items for the given movie ids; an empty list when there are none or the request fails. */
internal suspend fun fetchMissingMovies(missingMovies: List<Int>): List<CatalogItem> =
    if (missingMovies.isEmpty()) emptyList()
    else runCatching { CatalogRepository.sourceCatalog.buildItemsByIds(missingMovies, false) }.getOrDefault(emptyList())
