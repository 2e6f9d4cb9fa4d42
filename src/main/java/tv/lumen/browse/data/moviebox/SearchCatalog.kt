/*
 * Searches the catalog, merges result pages keyed by item id, hides adult items unless the user
 * setting allows them, and caps the list at sixty.
 */
package tv.lumen.browse.data.moviebox

import android.util.Log

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.ContentPrefs
import tv.lumen.browse.data.isAdultContent

internal suspend fun MovieBoxClient.search(query: String, page: Int): List<CatalogItem> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    val combined = linkedMapOf<String, CatalogItem>()
    // putIfAbsent keeps the first copy of each id, and the linked map preserves arrival order.
    searchPage(q, page, 48).forEach { combined.putIfAbsent(it.id, it) }
    // A second page is only fetched when the first one already yielded enough results.
    if (combined.size >= 12 && page == 1) {
        // The extra fetch happens for page 1 only, so later pages are never merged with another.
        searchPage(q, 2, 48).forEach { combined.putIfAbsent(it.id, it) }
    }
    val showAdultContent = ContentPrefs.showAdultContent()
    // Filtering runs before take(60), so hidden items never use up the cap.
    val out = combined.values.filter { showAdultContent || !it.isAdultContent() }.take(60)
    Log.i("LumenMovieBox", "search q=$q results=${out.size}")
    return out
}
