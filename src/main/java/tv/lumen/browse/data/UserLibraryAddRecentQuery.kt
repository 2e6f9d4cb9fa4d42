package tv.lumen.browse.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Ghi một mục tìm kiếm mới/cập nhật (query đã chuẩn hoá) và đẩy cloud. */
suspend fun UserLibrary.addRecentQuery(normalized: String, now: Long) {
    state.update { st ->
        val recent = st.recentQueries.toMutableMap()
        // Re-adding an existing query only refreshes its timestamp, so each normalized query is
        // kept once.
        recent[normalized] = now
        st.copy(recentQueries = recent)
    }
    UserLibrary.persistRecentQueries()
    // Snapshot is taken after the update, so the push carries the new entry.
    val snapshot = recentQueriesSnapshot()
    UserLibrary.uid()?.let { uid ->
        // Lỗi đẩy cloud được bỏ qua.
        withContext<Unit>(Dispatchers.IO) {
            runCatching { UserCloudStore.pushRecentQueries(uid, snapshot) }
        }
    }
}
