package tv.lumen.browse.data

import kotlinx.coroutines.sync.withLock

/** Pushes after a 3 s debounce; failures are swallowed. */
internal suspend fun schedulePush(uid: String) {
    // The wait happens before taking the mutex, so it never blocks other holders.
    kotlinx.coroutines.delay(3_000L)
    UserLibrary.syncMutex.withLock {
        runCatching {
            UserLibrary.pushCloudLocked(uid)
            UserLibrary.clearCloudDirtyLocked()
        }
    }
}
