/*
 * Shows one catalog row picked by a clamped focus index and passes it to CatalogRowRow, turning up
 * and down moves into row-index or hero callbacks. Two effects keyed on the active index call
 * CatalogRepository after short delays: row and detail prefetch when the row changes, backdrop
 * prefetch when the focused column settles. Callers own the row index and the shared focusedColumn
 * state.
 */
package tv.lumen.browse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.CatalogRow

/**
 * Renders the one active shelf only. Offscreen shelves are not composed.
 */
@Composable
internal fun ShelfPager(
    rows: List<CatalogRow>,
    focusedRowIndex: Int,
    focusedColumn: MutableIntState,
    claimFocus: Boolean,
    claimToken: Int,
    onItemFocused: (rowIndex: Int, column: Int, item: CatalogItem) -> Unit,
    onMoveToRow: (Int) -> Unit,
    onMoveToHero: () -> Unit,
    onLeftFromFirstItem: () -> Unit,
    onOpenItem: (CatalogItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no rows nothing is composed and neither prefetch effect starts.
    if (rows.isEmpty()) return
    val context = LocalContext.current.applicationContext
    // An out-of-range index still shows a row; for example, index 7 with 3 rows shows row 2.
    val activeIndex = focusedRowIndex.coerceIn(0, rows.lastIndex)
    val activeRow = rows[activeIndex]
    // A fresh requester is created whenever the active index changes.
    val activeFocusRequester = remember(activeIndex) { FocusRequester() }

    LaunchedEffect(activeIndex) {
        // Each row change restarts this effect, so fast scrolling cancels it during the delay and
        // only a row held for 180 ms triggers prefetching.
        delay(180)
        CatalogRepository.prefetchRows(context = context, rows = rows, focusedIndex = activeIndex)
        CatalogRepository.prefetchRowDetails(
            context = context,
            rows = listOf(rows.getOrNull(activeIndex), rows.getOrNull(activeIndex + 1)),
        )
    }
    LaunchedEffect(activeIndex) {
        // collectLatest drops a pending backdrop fetch if the column changes within 240 ms.
        snapshotFlow { focusedColumn.intValue }.collectLatest { column ->
            delay(240)
            CatalogRepository.prefetchRowBackdrops(context, rows.getOrNull(activeIndex), column)
        }
    }

    Column(modifier = modifier.fillMaxWidth().wrapContentHeight()) {
        // The first row leads up to the hero instead of a row.
        val moveUp = if (activeIndex > 0) {
            { onMoveToRow(activeIndex - 1) }
        } else {
            onMoveToHero
        }
        // The last row has no row below, so moveDown is null.
        val moveDown = if (activeIndex < rows.lastIndex) {
            { onMoveToRow(activeIndex + 1) }
        } else {
            null
        }
        // The active index is added here so the row-level callback reports its position.
        CatalogRowRow(
            row = activeRow,
            focusedColumn = focusedColumn,
            claimFocus = claimFocus,
            claimToken = claimToken,
            onItemFocused = { column, item -> onItemFocused(activeIndex, column, item) },
            onLeftFromFirstItem = onLeftFromFirstItem,
            onOpenItem = onOpenItem,
            onMoveUp = moveUp,
            onMoveDown = moveDown,
            rowFocusRequester = activeFocusRequester,
            modifier = Modifier.wrapContentHeight(),
        )
    }
}
