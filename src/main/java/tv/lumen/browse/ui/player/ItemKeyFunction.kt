/*
 * Turns a key function that takes an index and a choice into one that takes only the index.
 */
package tv.lumen.browse.ui.player

import tv.lumen.browse.data.subtitles.ZipSubtitleChoice

private class ItemKeyFunction(private val key: (Int, ZipSubtitleChoice) -> Any, private val items: List<ZipSubtitleChoice>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
