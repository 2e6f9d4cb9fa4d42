/*
 * Applies the given comparator and breaks its ties by ascending entry key.
 */
package tv.lumen.browse.data

class ThenByKey<K : Comparable<K>, V>(private val thenBy: Comparator<Map.Entry<K, V>>) : Comparator<Map.Entry<K, V>> {
    override fun compare(left: Map.Entry<K, V>, right: Map.Entry<K, V>): Int {
        return thenBy.compare(left, right).takeUnless { it == 0 } ?: compareValues(left.key, right.key)
    }
}
