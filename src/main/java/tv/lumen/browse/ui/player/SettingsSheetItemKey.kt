/*
 * Turns a row index into a list key by passing the index and its item to the key function.
 */
package tv.lumen.browse.ui.player

import tv.lumen.browse.data.PlaybackSource

private class SettingsSheetItemKey(private val key: (Int, PlaybackSource) -> Any, private val items: List<PlaybackSource>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
