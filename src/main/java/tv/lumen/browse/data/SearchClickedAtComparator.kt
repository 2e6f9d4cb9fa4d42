package tv.lumen.browse.data

/**
 * Sắp xếp item theo lần click search gần nhất, mới → cũ; item chưa từng click tính là 0.
 */
fun UserLibrary.sortBySearchClickedAt(items: MutableList<CatalogItem>) {
    // Never-clicked items count as 0, so they sort last.
    items.sortByDescending { UserLibrary.searchClickedAt[it.id] ?: 0L }
}
