package tv.lumen.browse.data

/** Spotlight items + section shelves. */
data class HomeCatalog(
    val spotlight: List<CatalogItem> = emptyList(),
    val sections: List<CatalogRow> = emptyList(),
)
