/*
 * Waits 300 ms, then prefetches rows around rowIndex; cancelling the calling coroutine during the
 * delay skips the prefetch.
 */
package tv.lumen.browse.ui.browse.leanback

import android.content.Context
import kotlinx.coroutines.delay
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.CatalogRow

internal suspend fun BrowseTabFragment.prefetchRowsAfterDelay(
    appContext: Context,
    currentRows: List<CatalogRow>,
    rowIndex: Int,
) {
    delay(300L)
    CatalogRepository.prefetchRows(appContext, currentRows, rowIndex)
}
