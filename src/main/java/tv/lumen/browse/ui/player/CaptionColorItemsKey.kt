/*
 * Turns an (index, colour–label pair) key function into a function of the index alone by looking
 * the pair up in items.
 */
package tv.lumen.browse.ui.player

import androidx.compose.ui.graphics.Color

class CaptionColorItemsKey(
    private val key: (Int, Pair<Color, String>) -> Any,
    private val items: List<Pair<Color, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
