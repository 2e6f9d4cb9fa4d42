package tv.lumen.browse.data

import kotlin.comparisons.compareValues
import kotlin.Pair

/** Orders pairs by their [Long] second value, largest first. */
class SecondValueDescending<T> : Comparator<Pair<T, Long>> {
    /**
     * Swapping b and a reverses natural order, putting larger values first.
     */
    override fun compare(a: Pair<T, Long>, b: Pair<T, Long>) = compareValues(b.second, a.second)
}
