/*
 * Orders map entries by value, largest first; equal values tie.
 */
package tv.lumen.browse.data

class DescendingByValue<K, V : Comparable<V>> : Comparator<Map.Entry<K, V>> {
    override fun compare(left: Map.Entry<K, V>, right: Map.Entry<K, V>): Int = compareValues(right.value, left.value)
}
