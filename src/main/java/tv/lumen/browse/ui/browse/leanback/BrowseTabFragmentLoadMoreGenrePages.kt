/*
 * Loads genre catalog pages into the genre grid, replacing its contents on an initial load and
 * appending on later loads. Pages are fetched one after another from startPage and deduplicated by
 * item id in arrival order. Fetching stops at a page cap, at a target item count, or after a run
 * of empty pages that marks the genre as ended. After every suspending fetch, the token is
 * compared with genreLoadToken and the binding is checked, so stale or detached loads return
 * early. The finally block clears the loading flag and may chain another non-initial load when
 * focus is near the grid's end.
 */
package tv.lumen.browse.ui.browse.leanback

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository

/**
 * startPage is advanced in place, and its final value is stored in genreNextPage so the next load
 * resumes after the last fetched page.
 */
internal suspend fun BrowseTabFragment.loadMoreGenrePagesBody(
    initial: Boolean,
    genre: String,
    startPage: Ref.IntRef,
    token: Int,
    focusGrid: Boolean,
) {
    try {
        val collected = linkedMapOf<String, CatalogItem>()
        // For example, with 10 new items per page, an initial load stops after four pages at 40
        // items, since 30 is still below 32.
        val minTarget = if (initial) {
            32
        } else {
            24
        }
        var pagesFetched = 0
        var emptyStreak = 0
        while (pagesFetched < 5 && collected.size < minTarget) {
            val items = CatalogRepository.fetchGenrePage(genre, startPage.element)
            // Returning here drops the fetched page without advancing the page counter.
            if (token != genreLoadToken || _binding == null) return
            startPage.element += 1
            pagesFetched += 1
            if (items.isEmpty()) {
                emptyStreak += 1
                // Only five empty pages in a row end the genre, and each empty page still counts
                // toward the five-page cap.
                if (emptyStreak >= 5) {
                    genreReachedEnd = true
                    break
                }
                continue
            }
            emptyStreak = 0
            for (item in items) {
                collected.putIfAbsent(item.id, item)
            }
        }
        genreNextPage = startPage.element

        var batch = collected.values.toList()
        if (batch.isEmpty()) {
            if (initial) {
                // Fall back to the genre's row layout when paging yields nothing.
                val page = runCatching { CatalogRepository.pageForGenre(genre) }.getOrNull()
                val flat = page?.rows
                    ?.flatMap { it.allItems.ifEmpty { it.items } }
                    .orEmpty()
                    .distinctBy { it.id }
                if (token != genreLoadToken || _binding == null) return
                if (flat.isNotEmpty()) {
                    genreGridAdapter.setItems(flat)
                    if (focusGrid) {
                        binding.genreGrid.post {
                            genreGridAdapter.requestFocusAt(binding.genreGrid, 0)
                        }
                    }
                } else {
                    genreReachedEnd = true
                    genreGridAdapter.setItems(emptyList())
                }
                return
            }
            if (emptyStreak >= 5) genreReachedEnd = true
            return
        }

        if (!initial) {
            val added = genreGridAdapter.appendItems(batch)
            // A small append triggers up to four extra pages, stopping at 16 unique items. The
            // empty-page streak carries over from the first loop.
            if (added < 8 && !genreReachedEnd) {
                val boost = linkedMapOf<String, CatalogItem>()
                var bp = 0
                while (bp < 4 && boost.size < 16 && !genreReachedEnd) {
                    val more = CatalogRepository.fetchGenrePage(genre, genreNextPage)
                    if (token != genreLoadToken || _binding == null) return
                    genreNextPage += 1
                    bp += 1
                    if (more.isEmpty()) {
                        emptyStreak += 1
                        if (emptyStreak >= 5) {
                            genreReachedEnd = true
                            break
                        }
                        continue
                    }
                    emptyStreak = 0
                    for (item in more) {
                        boost.putIfAbsent(item.id, item)
                    }
                }
                if (boost.isNotEmpty() && token == genreLoadToken && _binding != null) {
                    genreGridAdapter.appendItems(boost.values.toList())
                }
            }
            return
        }

        genreGridAdapter.setItems(batch)
        val currentBinding = _binding
        if (currentBinding != null && focusGrid) {
            val grid = currentBinding.genreGrid
            grid.post {
                genreGridAdapter.requestFocusAt(currentBinding.genreGrid, 0)
            }
        }
        return
    } finally {
        // Only the load that still owns the current token clears the flag, so a superseded load
        // cannot reset a newer one's state.
        if (token == genreLoadToken) {
            genreLoadingMore = false
            if (!genreReachedEnd && _binding != null && genreGridAdapter.itemCount > 0) {
                val pos = genreGridAdapter.focusPosition
                // With 100 items, a focus position of 76 or higher chains another load.
                if (pos >= genreGridAdapter.itemCount - 24) {
                    loadMoreGenrePages(false, false)
                }
            }
        }
    }
}
