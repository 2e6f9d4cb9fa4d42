/*
 * Pages through a row's see-all endpoint until a page cap or item target is reached, merges items
 * by id, then either fills or extends the see-all grid. After each fetch, a token check abandons
 * the load if a newer load has started or the view is gone. The finally block clears the loading
 * flag only when this load still owns the token.
 */
package tv.lumen.browse.ui.browse.leanback

import kotlin.jvm.internal.Ref
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.isSeeAllCard

internal suspend fun BrowseTabFragment.loadMoreSeeAllPages(
    initial: Boolean,
    row: CatalogRow,
    currentPage: Ref.IntRef,
    token: Int,
) {
    try {
        val allItems = LinkedHashMap<String, CatalogItem>()
        // Initial loads allow up to 4 pages aiming for 24 items, while later loads allow 3 pages
        // aiming for 16.
        val maxPages = if (initial) 4 else 3
        val targetItems = if (initial) 24 else 16
        var pagesFetched = 0
        var consecutiveEmpty = 0

        while (pagesFetched < maxPages && allItems.size < targetItems) {
            val items = CatalogRepository.fetchSeeAllPage(row.id, destination, currentPage.element)
                .filterNot { it.isSeeAllCard() }
            // This check runs after every suspending fetch, so a stale load stops before it
            // touches the page counter or the adapter.
            if (token != seeAllLoadToken || _binding == null) {
                return
            }
            currentPage.element += 1
            pagesFetched++

            if (items.isEmpty()) {
                // A single empty page is skipped but still uses up one of maxPages, and two empty
                // pages in a row mark the end.
                consecutiveEmpty++
                if (consecutiveEmpty >= 2) {
                    seeAllReachedEnd = true
                    break
                }
                continue
            }

            consecutiveEmpty = 0
            for (item in items) {
                // Items are keyed by id, so a duplicate across pages keeps its first occurrence in
                // fetch order.
                allItems.putIfAbsent(item.id, item)
            }
        }

        seeAllNextPage = currentPage.element
        val result = allItems.values.toList()

        if (result.isNotEmpty()) {
            if (initial) {
                seeAllAdapter.setItems(result)
                seeAllGrid.post { seeAllAdapter.requestFocusAt(seeAllGrid, 0) }
            } else {
                val added = seeAllAdapter.appendItems(result)
                // If the append reports fewer than 8 items added, up to 3 more pages are fetched
                // into a separate map, stopping early at an empty page or 16 items.
                if (added < 8 && !seeAllReachedEnd) {
                    val more = LinkedHashMap<String, CatalogItem>()
                    var extraPages = 0
                    while (extraPages < 3 && more.size < 16 && !seeAllReachedEnd) {
                        val extra = CatalogRepository.fetchSeeAllPage(row.id, destination, seeAllNextPage)
                            .filterNot { it.isSeeAllCard() }
                        if (token != seeAllLoadToken || _binding == null) return
                        seeAllNextPage += 1
                        extraPages++
                        if (extra.isEmpty()) break
                        for (item in extra) more.putIfAbsent(item.id, item)
                    }
                    if (more.isNotEmpty() && token == seeAllLoadToken && _binding != null) {
                        seeAllAdapter.appendItems(more.values.toList())
                    }
                }
            }
        } else {
            // An empty result ends paging, and only an initial load tries the fallback.
            seeAllReachedEnd = true
            if (initial) {
                // Fall back to the row's own items when the see-all request fails.
                val fallback = runCatching { CatalogRepository.itemsForSeeAll(row) }
                    .getOrDefault(row.allItems.ifEmpty { row.items })
                    .filterNot { it.isSeeAllCard() }
                if (token != seeAllLoadToken || _binding == null) return
                if (fallback.isNotEmpty()) {
                    seeAllAdapter.setItems(fallback)
                    seeAllGrid.post { seeAllAdapter.requestFocusAt(seeAllGrid, 0) }
                } else {
                    hideSeeAll()
                }
            }
        }
    } finally {
        if (token == seeAllLoadToken) seeAllLoadingMore = false
    }
}
