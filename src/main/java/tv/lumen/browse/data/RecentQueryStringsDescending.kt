/*
 * Orders map entries by their Long value, largest first, by comparing b against a.
 */
package tv.lumen.browse.data

import java.util.Comparator

internal class RecentQueryStringsDescending : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int =
        b.value.compareTo(a.value)
}
