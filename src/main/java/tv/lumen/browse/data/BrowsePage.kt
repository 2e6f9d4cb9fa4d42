/*
 * A browse screen's content of spotlight items and catalog rows, both empty by default.
 */
package tv.lumen.browse.data

data class BrowsePage(
    val spotlight: List<CatalogItem> = emptyList(),
    val rows: List<CatalogRow> = emptyList(),
)
