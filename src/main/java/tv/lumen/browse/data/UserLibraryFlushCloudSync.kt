package tv.lumen.browse.data

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock

/** Flush pending sync lên cloud một cách đồng bộ khi app crash. */
fun UserLibrary.flushCloudSyncOnCrash() {
    // Without a signed-in user there is nothing to flush.
    val uid = UserLibrary.uid() ?: return
    runCatching {
        // Blocks the calling thread until done; any exception is swallowed.
        runBlocking {
            UserLibrary.syncMutex.withLock {
                pushCloudLocked(uid)
                clearCloudDirtyLocked()
            }
        }
    }
}
