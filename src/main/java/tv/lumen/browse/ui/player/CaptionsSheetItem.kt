/*
 * Renders one caption row of a lazy list. A row is selected when its index equals selectedIndex,
 * and a click reports the index to onPick rather than the caption. Focus properties send Right to
 * the size column for every row. Down goes to the first sync control only from the row at
 * captions' last index. The label comes from items while the last-row check uses captions, so the
 * two lists must share indices.
 */
package tv.lumen.browse.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties

import tv.lumen.browse.data.Caption

/** Item content of the caption list: one sheet row per caption; focus moves right to the size column and down from the last row. */
class CaptionsSheetItem(
    private val items: List<Caption>,
    private val selectedIndex: Int,
    private val captions: List<Caption>,
    private val onPick: (Int) -> Unit,
    private val metrics: OnStreamMetrics,
    private val sizeRequester: FocusRequester,
    private val syncFirstRequester: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val caption = items[i]
        // The focus lambda is remembered on i and captions, so it is rebuilt when the list changes
        // and the last row may move.
        OnStreamSheetRow(
            label = caption.label,
            selected = i == selectedIndex,
            modifier = Modifier.focusProperties(
                remember<FocusProperties.() -> Unit>(i, captions) {
                    {
                        right = sizeRequester
                        // With three captions, lastIndex is 2, so only row 2 gets a Down target.
                        // An empty captions list gives -1, so no row gets one.
                        if (i == captions.lastIndex) down = syncFirstRequester
                    }
                },
            ),
            onClick = remember(onPick, i) { { onPick(i) } },
            metrics = metrics,
        )
    }

}
