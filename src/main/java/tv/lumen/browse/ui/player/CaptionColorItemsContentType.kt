/*
 * Returns null as the content type for every caption-colour row index.
 */
package tv.lumen.browse.ui.player

import androidx.compose.ui.graphics.Color

class CaptionColorItemsContentType(
    private val items: List<Pair<Color, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
