package tv.lumen.browse.data

import kotlinx.coroutines.sync.withLock

/** Pushes the library to the cloud under the sync mutex; failures are swallowed. */
internal suspend fun pushCloudNow(uid: String) {
    UserLibrary.syncMutex.withLock {
        runCatching {
            UserLibrary.pushCloudLocked(uid)
            // The dirty flag is cleared only if the push returns without throwing.
            UserLibrary.clearCloudDirtyLocked()
        }
    }
}
