/*
 * Sorts catalog items by year, newest first. A year that is not an integer, such as a blank one,
 * ranks as 0, below any positive year.
 */
package tv.lumen.browse.data

import kotlin.comparisons.compareValues

class TypedYearDescendingComparator : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        val yearB = (b as CatalogItem).year.toIntOrNull() ?: 0
        val yearA = (a as CatalogItem).year.toIntOrNull() ?: 0
        return compareValues(yearB, yearA)
    }
}
