/*
 * Warms the catalog index in three stages, each holding VidsparkIndex.lock while it loads or
 * refreshes. First it bootstraps, falling back to a small seed refresh flagged by seedOnly. Next
 * it runs a full refresh if the data is seed-only or stale, or if either quality map has under 900
 * entries. Then it loops forever, rechecking staleness. Each stage catches and logs its own
 * failure, so later stages still run.
 */
package tv.lumen.browse.data.vidspark

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun warmCatalog(appContext: Context) {
    runCatching {
        VidsparkIndex.lock.withLock {
            if (!VidsparkIndex.ready) {
                VidsparkIndex.bootstrapLocked(appContext)
                if (!VidsparkIndex.ready) {
                    // Seed fetch is capped at 8 pages per type and one sort, so the next stage
                    // replaces it.
                    VidsparkIndex.refreshLocked(appContext, maxMoviePages = 8, maxTvPages = 8, sorts = listOf("views_day"))
                    VidsparkIndex.seedOnly = true
                }
            }
        }
    }.onFailure { Log.w("LumenVidspark", "catalog bootstrap failed", it) }

    runCatching {
        val file = VidsparkIndex.cacheFile(appContext)
        if (VidsparkIndex.seedOnly || VidsparkIndex.isStale(file) ||
            VidsparkIndex.movieQualities.size < 900 || VidsparkIndex.tvQualities.size < 900
        ) {
            VidsparkIndex.lock.withLock {
                VidsparkIndex.refreshLocked(appContext, cache = file)
                VidsparkIndex.seedOnly = false
            }
        }
    }.onFailure { Log.w("LumenVidspark", "catalog full refresh failed", it) }

    while (true) {
        // 2,700,000 ms is 45 minutes; only cancelling the caller ends this loop.
        delay(2_700_000L)
        runCatching {
            VidsparkIndex.lock.withLock {
                val file = VidsparkIndex.cacheFile(appContext)
                if (VidsparkIndex.isStale(file)) VidsparkIndex.refreshLocked(appContext, cache = file)
            }
        }.onFailure { Log.w("LumenVidspark", "quality refresh failed", it) }
    }
}
