/*
 * Empties searchQueries in state, persists it, then, if a uid exists, clears cloud search history
 * on the IO dispatcher.
 */
package tv.lumen.browse.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Xoá toàn bộ recent search queries (dùng map rỗng). */
suspend fun UserLibrary.clearSearchHistory() {
    state.update { st -> st.copy(searchQueries = emptyMap()) }
    UserLibrary.persistSearch()
    UserLibrary.uid()?.let { uid ->
        withContext<Unit>(Dispatchers.IO) {
            // Cloud errors are swallowed here.
            runCatching { UserCloudStore.clearSearchHistory(uid) }
        }
    }
}
