package tv.lumen.browse.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.ui.components.sidebarEdgeLeft
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.LumenDimens
import tv.lumen.browse.ui.theme.outfitFamily

// Lays out the search field, the on-screen keyboard panel and, when there are
// any, the recent searches below it.
@Composable
private fun BoxWithConstraintsScope.SearchKeyboardColumn(
    keySpacing: Dp,
    recentQueries: MutableState<List<String>>,
    query: MutableState<String>,
    keyRows: List<List<String>>,
    spaceRequester: FocusRequester,
    focusSidebar: () -> Unit,
    backspaceRequester: FocusRequester,
    focusArea: MutableState<SearchFocusArea>,
    typedState: MutableState<TypedValue<String>?>,
    cursorState: MutableIntState,
    suggestionsState: MutableState<SearchSuggestions?>,
    keyboardState: MutableState<SearchKeyboardState>,
    lastFocus: MutableState<FocusRequester?>,
    rowIndexState: MutableIntState,
    colIndexState: MutableIntState,
    rowEndRequesters: List<FocusRequester>,
    goRequester: FocusRequester,
    symbols: MutableState<Boolean>,
    recentRequester: FocusRequester,
    clearRecentsRequester: FocusRequester,
    recentChipRequesters: List<FocusRequester>
) {
    val hasRecents = recentQueries.value.isNotEmpty()
    val fieldHeight = 44.dp
    // The 8dp is the spacer under the field and must match it.
    val fieldBlock = fieldHeight + 8.dp
    // This mirrors the recents section below: a 10dp spacer, a 28dp header row, three chips and
    // two gaps between them. For example, 10 + 28 + 32·3 + 4·2 = 142dp. It must change whenever
    // that section, take(3) or the chip constants change.
    val recentBlock = if (hasRecents) {
        10.dp + 28.dp + RecentChipHeight * 3 + RecentChipGap * 2
    } else {
        0.dp
    }
    val panelPadding = LumenDimens.keyboardPanelPad * 2
    // The panel stacks eight rows (the space and backspace row, the rows of keyRows, and the
    // symbols and Go row) with keySpacing between each, so there are seven gaps. This and the
    // division by eight assume keyRows holds six rows.
    val rowGaps = 7 * keySpacing
    // Whatever height is left is shared by the eight key rows, never below 26dp each.
    val keyArea = (maxHeight - fieldBlock - recentBlock - panelPadding - rowGaps).coerceAtLeast(26.dp * 8)
    // Keys never grow past keyboardKeyHeight. For example, with maxHeight 540dp, a 12dp pad, 6dp
    // spacing and recents shown, keyArea is 540 − 52 − 142 − 24 − 42 = 280dp, so each key is 35dp.
    // Because of the 26dp floor, the column can be taller than maxHeight on short screens.
    val keyHeight = minOf(LumenDimens.keyboardKeyHeight, keyArea / 8)
    // keyGap spaces keys within a letter row. keySpacing is used between rows and in the action
    // rows.
    val keyGap = LumenDimens.keyboardKeyGap

    Column(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .width(LumenDimens.searchFieldWidth)
                .height(fieldHeight)
                .border(1.5.dp, LumenColors.lime, RoundedCornerShape(8.dp))
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = if (query.value.isNotEmpty()) query.value else "Search",
                color = if (query.value.isEmpty()) LumenColors.textMuted else LumenColors.textPrimary,
                fontSize = 16.sp,
                fontFamily = outfitFamily,
                overflow = TextOverflow.Clip,
                maxLines = 1
            )
        }
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .width(LumenDimens.keyboardWidth)
                .background(LumenColors.keyboardPanel, PanelShape)
                .padding(LumenDimens.keyboardPanelPad),
            verticalArrangement = Arrangement.spacedBy(keySpacing)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(keySpacing)
            ) {
                KeyCap(
                    { updateQuery(typedState, query, cursorState, suggestionsState, keyboardState, query.value + " ") },
                    LumenColors.keyActionFill,
                    Modifier
                        .weight(1f)
                        .height(keyHeight)
                        .focusRequester(spaceRequester)
                        .onFocusChanged {
                            // Focusing any keyboard key marks the keyboard as the active focus
                            // area.
                            if (it.isFocused) focusArea.value = SearchFocusArea.Keyboard
                        }
                        .sidebarEdgeLeft(focusSidebar)
                ) {
                    SpaceKeyLabel()
                }
                KeyCap(
                    {
                        // Backspace on an empty query does nothing, and updateQuery is not called.
                        if (query.value.isNotEmpty()) {
                            updateQuery(
                                typedState,
                                query,
                                cursorState,
                                suggestionsState,
                                keyboardState,
                                query.value.dropLast(1)
                            )
                        }
                    },
                    LumenColors.keyActionFill,
                    Modifier
                        .weight(1f)
                        .height(keyHeight)
                        .focusRequester(backspaceRequester)
                        .onFocusChanged { onBackspaceFocusChanged(backspaceRequester, focusArea, lastFocus, it) }
                        .focusProperties { right = FocusRequester.Cancel }
                        .onPreviewKeyEvent {
                            onKeyboardEdgeKey(
                                it,
                                keyboardState,
                                typedState,
                                cursorState,
                                focusArea,
                                rowIndexState,
                                colIndexState
                            )
                        }
                ) {
                    BackspaceKeyLabel()
                }
            }
            keyRows.forEachIndexed { rowIndex, row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(keyGap)
                ) {
                    row.forEachIndexed { keyIndex, key ->
                        val isLast = keyIndex == row.lastIndex
                        // Only the last key of a row owns that row's edge requester.
                        val edgeRequester = if (isLast) rowEndRequesters.getOrNull(rowIndex) else null
                        KeyCap(
                            {
                                onLetterKeyClick(key, query, typedState, cursorState, suggestionsState, keyboardState)
                            },
                            LumenColors.keyFill,
                            Modifier
                                .weight(1f)
                                .height(keyHeight)
                                .then(if (edgeRequester != null) Modifier.focusRequester(edgeRequester) else Modifier)
                                .onFocusChanged { onLetterKeyFocusChanged(edgeRequester, focusArea, lastFocus, it) }
                                .then(if (keyIndex == 0) Modifier.sidebarEdgeLeft(focusSidebar) else Modifier)
                                .then(
                                    if (isLast) {
                                        Modifier
                                            .focusProperties { right = FocusRequester.Cancel }
                                            .onPreviewKeyEvent {
                                                onKeyboardEdgeKey(
                                                    it,
                                                    keyboardState,
                                                    typedState,
                                                    cursorState,
                                                    focusArea,
                                                    rowIndexState,
                                                    colIndexState
                                                )
                                            }
                                    } else {
                                        Modifier
                                    }
                                )
                        ) {
                            Text(
                                text = key,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = outfitFamily
                            )
                        }
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(keyHeight),
                horizontalArrangement = Arrangement.spacedBy(keySpacing)
            ) {
                KeyCap(
                    { symbols.value = !symbols.value },
                    LumenColors.keyActionFill,
                    Modifier
                        .width(LumenDimens.keyboardSpecialWidth)
                        .fillMaxHeight()
                        .onFocusChanged {
                            if (it.isFocused) focusArea.value = SearchFocusArea.Keyboard
                        }
                        .sidebarEdgeLeft(focusSidebar)
                ) {
                    Text(
                        text = if (symbols.value) "ABC" else "#+=",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = outfitFamily
                    )
                }
                KeyCap(
                    {
                        moveToResults(keyboardState, typedState, cursorState, focusArea, rowIndexState, colIndexState)
                    },
                    LumenColors.keyActionFill,
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusRequester(goRequester)
                        .onFocusChanged { onGoKeyFocusChanged(goRequester, focusArea, lastFocus, it) }
                        .focusProperties {
                            // Right never moves focus out of an edge key by default. Any move to
                            // the right has to come from onKeyboardEdgeKey in the preview handler,
                            // which sees the key event first.
                            right = FocusRequester.Cancel
                            // Down from Go is redirected only while recents exist. Otherwise the
                            // default focus search decides where it goes.
                            if (hasRecents) down = recentRequester
                        }
                        .onPreviewKeyEvent {
                            onKeyboardEdgeKey(
                                it,
                                keyboardState,
                                typedState,
                                cursorState,
                                focusArea,
                                rowIndexState,
                                colIndexState
                            )
                        }
                ) {
                    GoKeyLabel()
                }
            }
        }
        if (hasRecents) {
            // This spacer and the 28dp header below are both counted in recentBlock.
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .width(LumenDimens.keyboardWidth)
                    .height(28.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Recent",
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 2.dp),
                    color = LumenColors.textMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = outfitFamily
                )
                ClearRecentsButton(
                    {
                        // The stored queries are cleared before local state. If clearRecentQueries
                        // throws, the list on screen stays as it was. Emptying recentQueries makes
                        // hasRecents false and removes this whole section.
                        UserLibrary.clearRecentQueries()
                        recentQueries.value = emptyList()
                    },
                    Modifier
                        .focusRequester(clearRecentsRequester)
                        .onFocusChanged { onClearRecentsFocusChanged(clearRecentsRequester, focusArea, lastFocus, it) }
                        .focusProperties { right = FocusRequester.Cancel }
                        .onPreviewKeyEvent {
                            onKeyboardEdgeKey(
                                it,
                                keyboardState,
                                typedState,
                                cursorState,
                                focusArea,
                                rowIndexState,
                                colIndexState
                            )
                        }
                )
            }
            Column(
                modifier = Modifier.width(LumenDimens.keyboardWidth),
                verticalArrangement = Arrangement.spacedBy(RecentChipGap)
            ) {
                // Only the first three recent queries are shown, matching the three chips counted
                // in recentBlock.
                recentQueries.value.take(3).forEachIndexed { index, recent ->
                    val chipRequester = recentChipRequesters.getOrElse(index) { recentRequester }
                    RecentSearchChip(
                        recent,
                        {
                            onRecentChipClick(
                                recent,
                                typedState,
                                query,
                                cursorState,
                                suggestionsState,
                                keyboardState,
                                recentQueries,
                                focusArea,
                                rowIndexState,
                                colIndexState
                            )
                        },
                        Modifier
                            .fillMaxWidth()
                            .focusRequester(chipRequester)
                            .onFocusChanged { onRecentChipFocusChanged(chipRequester, focusArea, lastFocus, it) }
                            .focusProperties { right = FocusRequester.Cancel }
                            .onPreviewKeyEvent {
                                onKeyboardEdgeKey(
                                    it,
                                    keyboardState,
                                    typedState,
                                    cursorState,
                                    focusArea,
                                    rowIndexState,
                                    colIndexState
                                )
                            }
                            .sidebarEdgeLeft(focusSidebar)
                    )
                }
            }
        }
    }
}

@Composable
private fun BackspaceKeyLabel() {
    Text(text = "Back", fontSize = 13.sp, fontFamily = outfitFamily)
}

@Composable
private fun SpaceKeyLabel() {
    Text(text = "Space", fontSize = 13.sp, fontFamily = outfitFamily)
}

@Composable
private fun GoKeyLabel() {
    Text(text = "Go", fontSize = 14.sp, fontFamily = outfitFamily, fontWeight = FontWeight.Bold)
}

private val PanelShape = RoundedCornerShape(0.dp)

/**
 * Counted three times in recentBlock, so it should match the chips' real height.
 */
private val RecentChipHeight = 32.dp
private val RecentChipGap = 4.dp
