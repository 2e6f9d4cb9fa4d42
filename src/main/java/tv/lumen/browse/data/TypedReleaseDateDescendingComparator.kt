package tv.lumen.browse.data

import kotlin.comparisons.compareValues

// Falls back to the year when an item has no release date.
class TypedReleaseDateDescendingComparator : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        val itemB = b as CatalogItem
        val dateB = itemB.releaseDate.ifBlank { itemB.year }
        val itemA = a as CatalogItem
        val dateA = itemA.releaseDate.ifBlank { itemA.year }
        // Compared as text, descending, so "2020-05-01" sorts before "2020", its own prefix.
        return compareValues(dateB, dateA)
    }
}
