/*
 * Renders one font-size row per list index, labelled as a percentage of the row's Float and marked
 * selected only when that Float exactly equals selectedFontPct. A click passes the row's Int font
 * size, not the percentage, to FontSizeClick along with the current appearance. Focus moves come
 * from FontSizeFocusProperties.
 */
package tv.lumen.browse.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

// Font-size options. Index 0 carries `sizeRequester` so the list can be
// focused from outside.
class CaptionSizeItemsContent(
    private val items: List<Pair<Float, Int>>,
    private val selectedFontPct: Float,
    private val sizeRequester: FocusRequester,
    private val entryRequester: FocusRequester,
    private val onAppearance: (SubAppearance) -> Unit,
    private val appearance: SubAppearance,
    private val metrics: OnStreamMetrics,
    private val colorRequester: FocusRequester,
    private val syncFirstRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(
      @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
      index: Int,
    ) {
        val (p, fontSize) = items[index]
        // toInt truncates toward zero, so 0.75 becomes "75%" and 0.755 also becomes "75%".
        val label = "${(p * 100).toInt()}%"
        val selected = selectedFontPct == p
        val initialModifier = if (index == 0) Modifier.focusRequester(sizeRequester) else Modifier
        // Rebuilt only when entryRequester or the row index changes, so the same object serves
        // later recompositions of this row.
        val cachedSizeFocus = remember(entryRequester, index) {
            FontSizeFocusProperties(entryRequester, colorRequester, index, syncFirstRequester)
        }
        OnStreamSheetRow(
            label = label,
            selected = selected,
            onClick = remember(onAppearance, appearance, fontSize) {
                FontSizeClick(onAppearance, appearance, fontSize)
            },
            metrics = metrics,
            modifier = initialModifier
                .focusProperties(cachedSizeFocus),
        )
    }
}
