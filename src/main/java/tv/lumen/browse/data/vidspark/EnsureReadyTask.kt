/*
 * Under the shared lock, makes the index usable from the cached file first; only when that leaves
 * it not ready does a network refresh run, after which seedOnly is set.
 */
package tv.lumen.browse.data.vidspark

import android.content.Context
import android.util.Log
import kotlinx.coroutines.sync.withLock

internal suspend fun VidsparkIndex.ensureReadyTask(appContext: Context) = VidsparkIndex.lock.withLock {
    if (VidsparkIndex.ready) return@withLock
    val d = VidsparkIndex.cacheFile(appContext)
    if (d.exists() && d.length() > 0L) {
        runCatching {
            VidsparkIndex.parse(d.readText())
            // A successful parse counts as ready here even if both maps are empty.
            VidsparkIndex.ready = true
            Log.i("LumenVidspark", "ensureReady movies=${VidsparkIndex.movieQualities.size} tv=${VidsparkIndex.tvQualities.size} from disk")
        }.onFailure { Log.w("LumenVidspark", "ensureReady disk parse failed", it) }
    }
    if (!VidsparkIndex.ready) {
        // Not wrapped in runCatching, so an exception here leaves the lock and seedOnly stays
        // unchanged.
        VidsparkIndex.refreshLocked(appContext, d, 8, 8, listOf("views_day"))
        VidsparkIndex.seedOnly = true
    }
}
