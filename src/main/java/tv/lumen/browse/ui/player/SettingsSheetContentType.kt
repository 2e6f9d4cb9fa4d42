/*
 * Supplies a content type for each row index; every in-range index yields null.
 */
package tv.lumen.browse.ui.player

import tv.lumen.browse.data.PlaybackSource

private class SettingsSheetContentType(private val items: List<PlaybackSource>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
