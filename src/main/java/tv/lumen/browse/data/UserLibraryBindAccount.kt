package tv.lumen.browse.data

import com.google.firebase.firestore.Source
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Khi user vừa đăng nhập/đổi tài khoản:
 *   - Lấy state cloud.
 *   - Merge với local.
 *   - Ghi đè cloud bằng state merged + flush lên Firestore.
 */
suspend fun UserLibrary.bindAccount(uid: String?): Result<Unit> {
    // Signed out: nothing to merge, reported as success.
    if (uid == null) return Result.success(Unit)
    return withContext(Dispatchers.IO) {
        // Holding syncMutex keeps fetch, merge, push and dirty reset from interleaving with other
        // syncs.
        UserLibrary.syncMutex.withLock {
            runCatching {
                // Reads from the server, not cache.
                val cloudLib = UserCloudStore.fetchLibrary(uid, source = Source.SERVER)
                UserLibrary.mergeCloud(cloudLib)
                UserLibrary.persistAll()
                UserLibrary.pushCloudLocked(uid)
                // Runs only if the push did not throw; any failure ends up in the Result.
                UserLibrary.clearCloudDirtyLocked()
            }
        }
    }
}
