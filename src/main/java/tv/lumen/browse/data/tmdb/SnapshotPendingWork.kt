/*
 * Fetches a TV or movie snapshot by id, then, while holding the client's cache lock, stores any
 * non-null result under the key in both snapshot caches and drops the key's in-flight entry.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.sync.withLock

internal class SnapshotPendingWork(
    private val isTv: Boolean,
    private val client: TmdbClient,
    private val tmdbId: Int,
    private val key: String,
) {
    suspend operator fun invoke(): TmdbSnapshot? {
        val snap = if (isTv) client.fetchTv(tmdbId) else client.fetchMovie(tmdbId)
        val sc = client
        sc.cacheLock.withLock {
            if (snap != null) {
                sc.snapshotCache[key] = snap
                sc.listSnapshotCache[key] = snap
            }
            // The entry is cleared even when the fetch returned null.
            sc.inFlight.remove(key)
        }
        return snap
    }
}
