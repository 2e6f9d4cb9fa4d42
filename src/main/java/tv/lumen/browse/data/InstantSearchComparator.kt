package tv.lumen.browse.data

class InstantSearchComparator(private val q: String) : Comparator<CatalogItem> {
    override fun compare(left: CatalogItem, right: CatalogItem): Int {
        val tA = right.title.lowercase()
        val rA = when { tA == q -> 3; tA.startsWith(q) -> 2; else -> 1 }
        val tB = left.title.lowercase()
        val rB = when { tB == q -> 3; tB.startsWith(q) -> 2; else -> 1 }
        // Right's rank comes first, so exact title matches sort before prefix matches, then
        // everything else.
        return compareValues(rA, rB)
    }
}
