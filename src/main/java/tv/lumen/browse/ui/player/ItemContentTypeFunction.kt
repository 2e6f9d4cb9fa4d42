package tv.lumen.browse.ui.player

import tv.lumen.browse.data.subtitles.ZipSubtitleChoice

private class ItemContentTypeFunction(private val it: List<ZipSubtitleChoice>) : (Int) -> Any? {
    // The item is only read; no content type is reported.
    override fun invoke(it: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        this.it[it]
        return null
    }
}
