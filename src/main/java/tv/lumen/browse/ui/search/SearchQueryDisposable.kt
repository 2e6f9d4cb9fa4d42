/*
 * When Compose disposes the effect, it trims the query's value at that moment and saves it in
 * UserLibrary's recent queries unless it is empty.
 */
package tv.lumen.browse.ui.search

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import tv.lumen.browse.data.UserLibrary

class SearchQueryDisposable(
    private val queryRef: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        val q = queryRef.value.trim()
        if (q.isNotEmpty()) {
            UserLibrary.addRecentQuery(q)
        }
    }
}
