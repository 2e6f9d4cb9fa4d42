/*
 * When its Compose effect is disposed, clears the shared all-genres visibility callback held on
 * BrowseActions.
 */
package tv.lumen.browse

import androidx.compose.runtime.DisposableEffectResult
import tv.lumen.browse.ui.browse.leanback.BrowseActions

internal class GenresVisibilityDisposable : DisposableEffectResult {
    override fun dispose() {
        BrowseActions.onAllGenresVisibilityChanged = null
    }
}
