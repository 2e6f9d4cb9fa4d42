package tv.lumen.browse.ui.player

import tv.lumen.browse.data.subtitles.ZipSubtitleChoice

private class ItemContentTypeFunction(private val items: List<ZipSubtitleChoice>) : (Int) -> Any? {
    // The item is only read; no content type is reported.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
