package tv.lumen.browse.ui.detail

/**
 * Out-of-range indices throw, as in IndexedItemKey.
 */
class IndexedItemContentType(private val items: List<*>) : (Int) -> Any? {
    // No content type is used; the lookup only checks the index
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
