/*
 * Clears recent queries in state, persists them, then pushes an empty map to the cloud if a uid
 * exists.
 */
package tv.lumen.browse.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Xoá toàn bộ recents — ghi cloud ngay. */
suspend fun UserLibrary.clearRecentQueries() {
    state.update { st -> st.copy(recentQueries = emptyMap()) }
    UserLibrary.persistRecentQueries()
    UserLibrary.uid()?.let { uid ->
        withContext<Unit>(Dispatchers.IO) {
            // Push failures are silently ignored.
            runCatching { UserCloudStore.pushRecentQueries(uid, emptyMap()) }
        }
    }
}
