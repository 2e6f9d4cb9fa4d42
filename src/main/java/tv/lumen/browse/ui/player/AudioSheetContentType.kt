package tv.lumen.browse.ui.player

/** Lambda body: looks up `items[i]` and reports no content type. */
class AudioSheetContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The lookup still throws for an out-of-range index; its result is discarded.
        items[i]
        return null
    }
}
