/*
 * Draws one catalog row as a title over a horizontally scrolling shelf of poster cards, plus a
 * compact, non-focusable preview of a row. CatalogRowRow keeps a lazy list state and one focus
 * requester per card, and supplies a scroll spec that centres whichever card gets focus. When the
 * caller sets claimFocus, an effect scrolls to the column held in focusedColumn and focuses that
 * card once it has been laid out. Changing claimToken re-runs this claim even while claimFocus
 * stays true. CatalogRowPeek shows up to twelve poster images in a plain Row and turns off focus
 * at every level.
 */
package tv.lumen.browse.ui.components

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.LumenDimens
import tv.lumen.browse.ui.theme.outfitFamily
import tv.lumen.browse.ui.util.dpadHorizontalThrottle

/**
 * Reads focusedColumn but never writes it; column changes are only reported through onItemFocused
 * with the column index and item. Only the first card receives onLeftFromFirstItem, and every card
 * receives the same up and down handlers.
 */
@Composable
internal fun CatalogRowRow(
    row: CatalogRow,
    focusedColumn: MutableIntState,
    claimFocus: Boolean,
    claimToken: Int = 0,
    onItemFocused: (Int, CatalogItem) -> Unit,
    onLeftFromFirstItem: () -> Unit,
    onOpenItem: (CatalogItem) -> Unit,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
    rowFocusRequester: FocusRequester,
    focusEnabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // This state is not keyed on rowKey, so if a different row is passed at the same position it
    // keeps the old scroll offset until the claim effect scrolls it.
    val listState = rememberLazyListState()
    val rowKey = row.id
    val itemCount = row.items.size
    // Keying on both id and size keeps the list as long as row.items, so itemRequesters[column]
    // below and itemRequesters[target] in the effect stay in range.
    val itemRequesters = remember(rowKey, itemCount) {
        // One requester per card so a claimed column can be focused directly.
        List(row.items.size) { FocusRequester() }
    }
    /**
     * [BringIntoViewSpec] that scrolls the row so the focused card ends up centred in the viewport.
     */
    val focusedItemCenterBringIntoView = remember {
        object : BringIntoViewSpec {
            /**
             * For example, with offset 300, size 200 and containerSize 1000, the child centre is
             * 400 and the container centre is 500. The result of -100 scrolls back by 100 so the
             * card's centre sits at 500.
             */
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
                val childCenter = offset + size / 2f
                val containerCenter = containerSize / 2f
                return childCenter - containerCenter
            }
        }
    }

    // Scroll the claimed column into view, then wait up to eight frames for it to be laid out before focusing it.
    LaunchedEffect(rowKey, claimFocus, claimToken) {
        // An empty row must stop here, because coerceIn(0, -1) would throw on an empty range.
        if (!claimFocus || row.items.isEmpty()) return@LaunchedEffect

        val lastIdx = row.items.lastIndex
        // A stale column is clamped into range: with 10 items, 15 becomes 9 and -2 becomes 0.
        val target = focusedColumn.intValue.coerceIn(0, lastIdx)
        // If the scroll fails, the failure is swallowed and the frame loop still tries to focus
        // the target.
        runCatching { listState.scrollToItem(target) }
        // If the target never shows up among the visible items within eight frames, the effect
        // ends without moving focus.
        repeat(8) {
            withFrameNanos { }
            val onLayout = listState.layoutInfo.visibleItemsInfo
                .any { it.index == target }
            // requestFocus can throw while the card's focusRequester modifier is not yet attached.
            // Such a failure only moves on to the next frame.
            if (onLayout && runCatching { itemRequesters[target].requestFocus() }.isSuccess) {
                return@LaunchedEffect
            }
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = row.title,
            modifier = Modifier.padding(
                start = LumenDimens.rowTitleStart,
                bottom = LumenDimens.rowTitleToCards,
            ),
            color = LumenColors.textPrimary,
            fontSize = 16.sp,
            fontFamily = outfitFamily,
        )

        // The centring spec applies only inside this subtree, so focus-driven scrolling of the
        // LazyRow centres the focused card.
        CompositionLocalProvider(
            LocalBringIntoViewSpec provides focusedItemCenterBringIntoView,
        ) {
            // The row-level requester lets the caller focus the shelf as a whole, and focusGroup
            // groups its cards for focus traversal.
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(rowFocusRequester)
                    .focusGroup()
                    .dpadHorizontalThrottle(36L),
                state = listState,
                contentPadding = PaddingValues(
                    start = LumenDimens.shelfFocusInset,
                    end = 48.dp,
                ),
                horizontalArrangement = Arrangement.spacedBy(LumenDimens.posterGap),
            ) {
                // The slot suffix keeps keys unique even when an id repeats in a row: id "a" at
                // slots 2 and 5 gives "a#2" and "a#5".
                items(
                    row.items.size,
                    key = { slot -> "${row.items[slot].id}#$slot" },
                    contentType = { "poster" },
                ) { column ->
                    val item = row.items[column]
                    // A new lambda is built only when the callback or column changes, not on every
                    // recomposition.
                    val onFocused = remember(onItemFocused, column) {
                        { focused: CatalogItem -> onItemFocused(column, focused) }
                    }
                    val onClick = remember(onOpenItem, item) {
                        { onOpenItem(item) }
                    }
                    PosterCard(
                        item = item,
                        onFocused = onFocused,
                        modifier = Modifier.focusRequester(itemRequesters[column]),
                        onClick = onClick,
                        onLeftEdge = if (column == 0) onLeftFromFirstItem else null,
                        onMoveUp = onMoveUp,
                        onMoveDown = onMoveDown,
                        focusEnabled = focusEnabled,
                    )
                }
            }
        }
    }
}

/**
 * Shows a read-only preview of a row. Focus is disabled on the column, the inner row and each
 * poster box, so D-pad navigation cannot land here.
 */
@Composable
internal fun CatalogRowPeek(
    row: CatalogRow,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .focusProperties { canFocus = false },
    ) {
        Text(
            text = row.title,
            modifier = Modifier.padding(start = LumenDimens.rowTitleStart, bottom = 4.dp),
            color = LumenColors.textSecondary,
            fontSize = 14.sp,
            fontFamily = outfitFamily,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = LumenDimens.shelfFocusInset)
                .focusProperties { canFocus = false },
            horizontalArrangement = Arrangement.spacedBy(LumenDimens.posterGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Shows at most twelve posters, or fewer for a shorter row. Each image falls back to a
            // colour built from the item's tone.
            row.items.take(12).forEach { item ->
                Box(
                    modifier = Modifier
                        .size(LumenDimens.posterWidth, LumenDimens.posterHeight)
                        .focusProperties { canFocus = false },
                ) {
                    CatalogPosterImage(
                        item = item,
                        modifier = Modifier.fillMaxSize(),
                        fallback = Color(item.tone),
                        kind = ImageKind.Poster,
                    )
                }
            }
        }
    }
}
