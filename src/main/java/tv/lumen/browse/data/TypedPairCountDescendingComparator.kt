package tv.lumen.browse.data

import kotlin.comparisons.compareValues

// Orders pairs by their Long second value, largest first.
class TypedPairCountDescendingComparator : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        // Arguments are swapped on purpose so the larger Long sorts first.
        val p1 = b as Pair<*, *>
        val p2 = a as Pair<*, *>
        return compareValues(p1.second as Long, p2.second as Long)
    }
}
