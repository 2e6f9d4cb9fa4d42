/*
 * Ranks items by lowercased title against q: exact match first, prefix match next, all others
 * last.
 */
package tv.lumen.browse.data

class InstantSearchComparator(private val q: String) : Comparator<CatalogItem> {
    override fun compare(left: CatalogItem, right: CatalogItem): Int {
        val rightTitle = right.title.lowercase()
        val rightRank = when { rightTitle == q -> 3; rightTitle.startsWith(q) -> 2; else -> 1 }
        val leftTitle = left.title.lowercase()
        val leftRank = when { leftTitle == q -> 3; leftTitle.startsWith(q) -> 2; else -> 1 }
        // Right before left makes rank 3 sort ahead of ranks 2 and 1.
        return compareValues(rightRank, leftRank)
    }
}
