/*
 * Adapts an (index, size pair) key function into a function of the index alone.
 */
package tv.lumen.browse.ui.player

class CaptionSizeItemsKey(
    private val key: (Int, Pair<Float, Int>) -> Any,
    private val items: List<Pair<Float, Int>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
