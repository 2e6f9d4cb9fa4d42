/*
 * Renders one caption-colour row per list index. The colour and label come from items, and the row
 * is marked selected when its colour equals selectedColor. Tapping it passes an updated appearance
 * to onAppearance through SubColorClick.
 */
package tv.lumen.browse.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color

class CaptionColorItemsContent(
    private val items: List<Pair<Color, String>>,
    private val selectedColor: Color,
    private val colorRequester: FocusRequester,
    private val onAppearance: (SubAppearance) -> Unit,
    private val appearance: SubAppearance,
    private val metrics: OnStreamMetrics,
    private val sizeRequester: FocusRequester,
    private val syncFirstRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(
      @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
      index: Int,
    ) {
        val (color, label) = items[index]
        val selected = selectedColor == color
        // Only the first row attaches colorRequester, so requesting that focus from elsewhere
        // lands on the top of the colour list.
        val initialModifier = if (index == 0) Modifier.focusRequester(colorRequester) else Modifier
        // Keyed on index alone, the focus-properties object is built once per row position and
        // reused across recompositions.
        val cachedColorFocus = remember(index) {
            SubColorFocusProperties(sizeRequester, index, syncFirstRequester)
        }

        // Each colour entry shows its label with colour content as the
        // trailing slot.
        OnStreamSheetRow(
            label = label,
            selected = selected,
            onClick = remember(onAppearance, appearance, color) {
                // A new click handler is built only when the callback, the current appearance or
                // this row's colour changes.
                SubColorClick(onAppearance, appearance, color)
            },
            metrics = metrics,
            modifier = initialModifier
                .focusProperties(cachedColorFocus),
            trailing = { SubColorSwatch(metrics, color)() },
        )
    }
}
