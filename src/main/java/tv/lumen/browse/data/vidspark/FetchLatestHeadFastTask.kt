/*
 * Fetches the first latest page for movies and for TV plus recent upgrades in parallel, merges the
 * pages' qualities into copies of the current maps, and swaps the copies in. Bootstrap runs first
 * if the index is not ready, with readiness checked again under the lock. Returns the latest movie
 * and TV orders, which keep their previous values when a page yields no ids.
 */
package tv.lumen.browse.data.vidspark

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.withLock

internal suspend fun VidsparkIndex.fetchLatestHeadFastTask(context: Context): Pair<List<Int>, List<Int>> {
    val appContext = context.applicationContext
    if (!VidsparkIndex.ready) {
        VidsparkIndex.lock.withLock {
            if (!VidsparkIndex.ready) {
                runCatching { VidsparkIndex.bootstrapLocked(appContext) }
            }
        }
    }
    var movies: VidsparkIndex.DiscoverPage? = null
    var tv: VidsparkIndex.DiscoverPage? = null
    val pool = Executors.newFixedThreadPool(3)
    try {
        val fm = pool.submit {
            movies = runCatching { VidsparkIndex.fetchDiscoverPage("movie", "latest", 1) }.getOrNull()
        }
        val ft = pool.submit {
            tv = runCatching { VidsparkIndex.fetchDiscoverPage("tv", "latest", 1) }.getOrNull()
        }
        val fu = pool.submit { VidsparkIndex.fetchGlobalRecentUpgradesSync() }
        // The waits run one after another, so the worst case is about 6.6 s (3 × 2200 ms); a
        // timeout or failure is swallowed and leaves that page null.
        runCatching { fm.get(2200, TimeUnit.MILLISECONDS) }
        runCatching { ft.get(2200, TimeUnit.MILLISECONDS) }
        runCatching { fu.get(2200, TimeUnit.MILLISECONDS) }
    } finally {
        // Interrupts any task still running after its wait expired.
        pool.shutdownNow()
    }
    val mIds = mutableListOf<Int>()
    val tIds = mutableListOf<Int>()
    val nextM = HashMap<Int, String>(VidsparkIndex.movieQualities)
    val nextT = HashMap<Int, String>(VidsparkIndex.tvQualities)
    movies?.data?.forEach { (id, q) ->
        if (id > 0) {
            mIds.add(id)
            if (q.isNotBlank()) {
                // Blank qualities never overwrite an existing entry; a replaced value is reported
                // as a quality change.
                val old = nextM.put(id, q)
                if (old != null) VidsparkIndex.checkAndRecordQualityChange(id, false, old, q, false)
            }
        }
    }
    tv?.data?.forEach { (id, q) ->
        if (id > 0) {
            tIds.add(id)
            if (q.isNotBlank()) {
                val old = nextT.put(id, q)
                if (old != null) VidsparkIndex.checkAndRecordQualityChange(id, true, old, q, false)
            }
        }
    }
    // A failed or empty page leaves the previous order and quality map untouched.
    if (mIds.isNotEmpty()) {
        VidsparkIndex.latestMovieOrder = mIds.distinct()
        VidsparkIndex.movieQualities = nextM
    }
    if (tIds.isNotEmpty()) {
        VidsparkIndex.latestTvOrder = tIds.distinct()
        VidsparkIndex.tvQualities = nextT
    }
    VidsparkIndex.ready = VidsparkIndex.movieQualities.isNotEmpty() || VidsparkIndex.tvQualities.isNotEmpty()
    return Pair(VidsparkIndex.latestMovieOrder, VidsparkIndex.latestTvOrder)
}
