/*
 * Sorts catalog items by numeric rating, highest first. A rating that does not parse as a float
 * ranks as 0.
 */
package tv.lumen.browse.data

import kotlin.comparisons.compareValues

class TypedRatingDescendingComparator : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        val ratingB = (b as CatalogItem).rating.toFloatOrNull() ?: 0f
        val ratingA = (a as CatalogItem).rating.toFloatOrNull() ?: 0f
        return compareValues(ratingB, ratingA)
    }
}
