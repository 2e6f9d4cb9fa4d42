package tv.lumen.browse.data

const val SEE_ALL_ITEM_ID = "__see_all__"

fun CatalogItem.isSeeAllCard(): Boolean = id == SEE_ALL_ITEM_ID

fun seeAllCard(): CatalogItem =
    CatalogItem(id = SEE_ALL_ITEM_ID, title = "See All")

/** Row items plus a trailing See All card, except for rows that show every title already. */
fun CatalogRow.shelfItems(): List<CatalogItem> {
    // Empty rows stay empty, so no row ever shows a lone See All card.
    if (items.isEmpty()) return items
    val showAllInline =
        id == "continue_watching" ||
            id == "my_list" ||
            id.startsWith("board_")
    return if (showAllInline) items else items + seeAllCard()
}
