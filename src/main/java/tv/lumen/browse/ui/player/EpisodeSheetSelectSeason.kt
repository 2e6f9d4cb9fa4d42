/*
 * Click handler that writes its season index into the shared selectedSeason state.
 */
package tv.lumen.browse.ui.player

import androidx.compose.runtime.MutableIntState

internal class EpisodeSheetSelectSeason(
    private val index: Int,
    private val selectedSeason: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedSeason.intValue = index
    }
}
