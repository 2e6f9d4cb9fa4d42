package tv.lumen.browse.data.catalog

import java.util.Comparator
import kotlin.comparisons.compareValues
import tv.lumen.browse.data.CatalogItem

/** Newest first; a blank release date falls back to the year. */
class ReleaseDateDescending : Comparator<CatalogItem> {
    override fun compare(a: CatalogItem, b: CatalogItem): Int {
        val da = a.releaseDate.ifBlank { a.year }
        val db = b.releaseDate.ifBlank { b.year }
        // Swapped arguments sort newest first; as text, "2023" sorts after "2023-05-01".
        return compareValues(db, da)
    }
}
