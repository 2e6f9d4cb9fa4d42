/*
 * Returns null as the content type for every font-size row index.
 */
package tv.lumen.browse.ui.player

class CaptionSizeItemsContentType(
    private val items: List<Pair<Float, Int>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
