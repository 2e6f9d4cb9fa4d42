package tv.lumen.browse.ui.player

/** Lambda body: `{ i -> key(i, items[i]) }`. */
class AudioSheetKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * items[i] throws for an index outside the list; key receives both index and element.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
