/*
 * Under the index lock, loads the cached file if nothing is loaded yet, then runs the launch
 * refresh unless its flag is already set.
 */
package tv.lumen.browse.data.vidspark

import android.content.Context
import android.util.Log
import kotlinx.coroutines.sync.withLock

internal suspend fun VidsparkIndex.ensureLaunchRefreshedTask(appContext: Context, priorityMovieIds: Collection<Int> = emptyList()) = VidsparkIndex.lock.withLock {
    val f = VidsparkIndex.cacheFile(appContext)
    if (!VidsparkIndex.ready && f.exists() && f.length() > 0L) {
        runCatching {
            VidsparkIndex.parse(f.readText())
            // A file that parses but yields no movie or TV entries leaves ready false.
            VidsparkIndex.ready = VidsparkIndex.movieQualities.isNotEmpty() || VidsparkIndex.tvQualities.isNotEmpty()
        }
    }
    if (VidsparkIndex.launchRefreshed.get()) return@withLock

    runCatching {
        VidsparkIndex.refreshLaunchLocked(appContext, f, priorityMovieIds)
    }.onFailure { Log.w("LumenVidspark", "launch refresh failed", it) }
    // Set even after a failed refresh, so later calls never retry it.
    VidsparkIndex.launchRefreshed.set(true)
}
