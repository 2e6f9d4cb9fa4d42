/*
 * Click callback that writes its fixed index into the shared active cast index state.
 */
package tv.lumen.browse.ui.detail

import androidx.compose.runtime.MutableIntState

class SetActiveCastIndex(
    private val activeCastIndex: MutableIntState,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        activeCastIndex.intValue = index
    }
}
