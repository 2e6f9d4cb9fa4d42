package tv.lumen.browse.data.anivexa

// Sorts (quality, value) pairs by the first component, highest first.
internal class QualityVariantComparator<T> : Comparator<T> {
    /**
     * Passing b before a makes the order descending; a non-Pair or non-Int first throws.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as Pair<*, *>).first as Int,
        (a as Pair<*, *>).first as Int,
    )
}
