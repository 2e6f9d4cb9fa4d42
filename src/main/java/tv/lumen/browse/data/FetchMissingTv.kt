package tv.lumen.browse.data

/** Builds catalog items for the given TV ids; an empty list when there are none or the request fails. */
internal suspend fun fetchMissingTv(missingTv: List<Int>): List<CatalogItem> =
    if (missingTv.isEmpty()) emptyList()
    else runCatching { CatalogRepository.sourceCatalog.buildItemsByIds(missingTv, true) }.getOrDefault(emptyList())
