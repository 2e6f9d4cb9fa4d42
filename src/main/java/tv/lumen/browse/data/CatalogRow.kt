/*
 * Named shelf of items; allItems defaults to the items list.
 */
package tv.lumen.browse.data

data class CatalogRow(
    val id: String,
    val title: String,
    val items: List<CatalogItem>,
    val allItems: List<CatalogItem> = items
)
