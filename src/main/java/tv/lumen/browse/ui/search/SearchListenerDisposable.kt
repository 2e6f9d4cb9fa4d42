/*
 * Compose effect cleanup that removes the given listener from UserLibrary when Compose disposes
 * the effect.
 */
package tv.lumen.browse.ui.search

import androidx.compose.runtime.DisposableEffectResult

import tv.lumen.browse.data.UserLibrary

class SearchListenerDisposable(
    private val listener: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        UserLibrary.removeListener(listener)
    }
}
