/*
 * Wraps another comparator and, only when it reports a tie, orders the two captions by label in
 * natural String order.
 */
package tv.lumen.browse.data

import kotlin.comparisons.compareValues

class CaptionLabelTieBreakComparator(
    private val primary: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        val result = primary.compare(a, b)
        if (result != 0) return result
        return compareValues((a as Caption).label, (b as Caption).label)
    }
}
