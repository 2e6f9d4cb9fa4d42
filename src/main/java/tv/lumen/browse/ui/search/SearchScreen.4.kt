package tv.lumen.browse.ui.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.lumen.browse.R
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.outfitFamily

// Focus handlers for the keyboard controls: a focused control marks the keyboard
// as the active area and becomes the requester that focus returns to.
private fun onKeyboardHeaderFocused(
    requester: FocusRequester,
    focusAreaState: MutableState<SearchFocusArea>,
    pendingFocusState: MutableState<FocusRequester>,
    focusState: FocusState,
) {
    if (focusState.isFocused) {
        setFocusArea(focusAreaState, SearchFocusArea.Keyboard)
        setPendingFocus(pendingFocusState, requester)
    }
}

private fun onKeyFocused(
    requester: FocusRequester?,
    focusAreaState: MutableState<SearchFocusArea>,
    pendingFocusState: MutableState<FocusRequester>,
    focusState: FocusState,
) {
    if (focusState.isFocused) {
        setFocusArea(focusAreaState, SearchFocusArea.Keyboard)
        // A key with no requester still marks the keyboard area but leaves the pending focus on
        // the previous control.
        if (requester != null) {
            setPendingFocus(pendingFocusState, requester)
        }
    }
}

// Appends the pressed key's text to the current query.
private fun onKeyClicked(
    key: String,
    queryState: MutableState<String>,
    keyboardFocusedState: MutableState<Boolean>,
    focusedIndexState: MutableIntState,
    lastQueryState: MutableState<String>,
    resultsState: MutableState<List<CatalogItem>>,
) {
    // The key is appended to the raw query, and trimming happens only where the query is compared.
    updateQuery(
        keyboardFocusedState,
        queryState,
        focusedIndexState,
        lastQueryState,
        resultsState,
        readQuery(queryState) + key,
    )
}

private fun onKeyboardFooterFocused(
    requester: FocusRequester,
    focusAreaState: MutableState<SearchFocusArea>,
    pendingFocusState: MutableState<FocusRequester>,
    focusState: FocusState,
) {
    if (focusState.isFocused) {
        setFocusArea(focusAreaState, SearchFocusArea.Keyboard)
        setPendingFocus(pendingFocusState, requester)
    }
}

private fun onActionRowFocused(
    requester: FocusRequester,
    focusAreaState: MutableState<SearchFocusArea>,
    pendingFocusState: MutableState<FocusRequester>,
    focusState: FocusState,
) {
    if (focusState.isFocused) {
        // The action row counts as part of the keyboard area, so focus returns to it like any key.
        setFocusArea(focusAreaState, SearchFocusArea.Keyboard)
        setPendingFocus(pendingFocusState, requester)
    }
}

private fun onRecentClicked(
    recent: String,
    queryState: MutableState<String>,
    keyboardFocusedState: MutableState<Boolean>,
    focusedIndexState: MutableIntState,
    lastQueryState: MutableState<String>,
    resultsState: MutableState<List<CatalogItem>>,
    focusAreaState: MutableState<SearchFocusArea>,
    pendingFocusState: MutableState<FocusRequester>,
    resultIndexState: MutableIntState,
    gridFocusState: MutableIntState,
) {
    applyRecentQuery(
        queryState,
        keyboardFocusedState,
        focusedIndexState,
        lastQueryState,
        resultsState,
        focusAreaState,
        pendingFocusState,
        resultIndexState,
        gridFocusState,
        recent,
    )
}

private fun onRecentFocused(
    requester: FocusRequester,
    focusAreaState: MutableState<SearchFocusArea>,
    pendingFocusState: MutableState<FocusRequester>,
    focusState: FocusState,
) {
    if (focusState.isFocused) {
        // Recent entries also count as the keyboard area rather than the results.
        setFocusArea(focusAreaState, SearchFocusArea.Keyboard)
        setPendingFocus(pendingFocusState, requester)
    }
}

@Composable
private fun BoxConstraintsContent(
    isActive: Boolean,
    onResultSelected: (CatalogItem) -> Unit,
    resultsRequester: FocusRequester,
    focusedIndexState: MutableIntState,
    queryState: MutableState<String>,
    lastQueryState: MutableState<String>,
    resultsState: MutableState<List<CatalogItem>>,
    focusAreaState: MutableState<SearchFocusArea>,
    gridColumnsState: MutableIntState,
    gridFocusState: MutableIntState,
    resultIndexState: MutableIntState,
    recentQueriesState: MutableState<List<String>>,
    keyboardFocusedState: MutableState<Boolean>,
    pendingFocusState: MutableState<FocusRequester>,
    keyboardRequester: FocusRequester,
    boxScope: BoxWithConstraintsScope,
) {
    // Runs on every composition of this content, so the focused index is set back to 6 each time
    // it recomposes.
    setFocusedIndex(focusedIndexState, 6)
    // Trimming makes a whitespace-only query count as empty, and makes "ab " match a last query of
    // "ab".
    val trimmed = readQuery(queryState).trim()
    // A query whose results have not come back yet reads as searching, not as no results.
    val isSearching = trimmed.isNotEmpty() && readLastQuery(lastQueryState) != trimmed
    // Results from an earlier query stay on screen during a new search, so the searching text
    // shows only while the list is empty.
    if (isSearching && readResults(resultsState).isEmpty()) {
        Text(
            text = "Searching\u2026",
            modifier = Modifier.padding(start = 10.dp, top = 16.dp),
            color = LumenColors.textMuted,
            fontSize = 16.sp,
            fontFamily = outfitFamily,
        )
    } else if (readResults(resultsState).isNotEmpty()) {
        val onItemFocused: (Int, CatalogItem) -> Unit = remember {
            { index: Int, _: CatalogItem ->
                setFocusArea(focusAreaState, SearchFocusArea.Results)
                setResultIndex(resultIndexState, index)
            }
        }
        // Both recent lists are written before onResultSelected runs, so they are recorded
        // whatever the callback then does.
        val onItemClick: (CatalogItem) -> Unit = remember(onResultSelected) {
            { item: CatalogItem ->
                saveTypedQuery(queryState, recentQueriesState)
                UserLibrary.addRecentSearch(item)
                onResultSelected(item)
            }
        }
        // Rebuilt only when resultsRequester changes, and passes it so focus can be handed from
        // the results back to the keyboard.
        val onMoveToKeyboard: () -> Unit = remember(resultsRequester) {
            {
                moveFocusToKeyboard(
                    keyboardFocusedState,
                    focusAreaState,
                    pendingFocusState,
                    keyboardRequester,
                    resultsRequester,
                )
            }
        }
        // The grid is told it holds focus only when the screen is active and the focus area is
        // Results.
        NativeSearchGrid(
            readResults(resultsState),
            isActive && readFocusArea(focusAreaState) == SearchFocusArea.Results,
            readGridColumns(gridColumnsState),
            readGridFocus(gridFocusState),
            onItemFocused,
            onItemClick,
            onMoveToKeyboard,
            Modifier.fillMaxSize(),
        )
    }

    // The no-results message needs a non-blank query whose search has finished (last query equals
    // the trimmed text) and came back empty, so a blank query shows neither grid nor message.
    if (!isSearching && readResults(resultsState).isEmpty() && trimmed.isNotEmpty()) {
        Column(
            modifier = with(boxScope) { Modifier.align(Alignment.Center) }.padding(bottom = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_no_result),
                contentDescription = "No results found",
                modifier = Modifier.size(120.dp),
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = "No results found",
                color = LumenColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = outfitFamily,
            )
        }
    }
}
