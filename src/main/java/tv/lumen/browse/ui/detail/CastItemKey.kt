/*
 * Adapts a two-argument key function into a per-index key lookup.
 */
package tv.lumen.browse.ui.detail

class CastItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items.get(i))
    }
}
