package tv.lumen.browse.data

/** Strips CAM / telecine-style tags from listing titles. */
object CatalogQuality {
    private val CAM_TAG = Regex("""(?i)[\[(]\s*(CAM|TS)\s*[\])]""")

    /**
     * Whitespace is collapsed after the tag is removed, so "A (CAM) B" becomes "A B".
     */
    fun cleanTitle(raw: String): String =
        CAM_TAG.replace(raw, "").replace(Regex("\\s+"), " ").trim()
}
