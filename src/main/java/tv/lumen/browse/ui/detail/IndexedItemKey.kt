/*
 * Adapts a key function of index and item to index-only lookups.
 */
package tv.lumen.browse.ui.detail

class IndexedItemKey<T>(private val key: (Int, T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
