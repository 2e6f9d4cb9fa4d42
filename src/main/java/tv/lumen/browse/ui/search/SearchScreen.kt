/*
 * Builds the TV search page: an on-screen keyboard column beside a grid of catalog results, with
 * recent searches under the keys. SearchScreen owns the shared state and hands the same
 * MutableState objects to SearchKeyboardColumn and BoxConstraintsContent. A key press runs
 * updateQuery for an immediate local answer. The LaunchedEffect keyed on the query text then
 * debounces, runs the repository search and drops late answers. Focus moves between the two areas
 * through moveToResults and moveToKeyboard, which record the active area and the control to return
 * to; a pending flag lets a move to results wait until results arrive.
 */
package tv.lumen.browse.ui.search

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import tv.lumen.browse.R
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.ui.components.sidebarEdgeLeft
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.LumenDimens
import tv.lumen.browse.ui.theme.outfitFamily

/**
 * Wires the state to two side-by-side panes. firstKeyRequester ends up on the Space key, so it is
 * both the first focus target on entry and the last fallback when focus returns to the keyboard.
 * contentActive gates focus restoration and whether the results grid is told it owns focus.
 */
@Composable
fun SearchScreen(
    onClose: () -> Unit,
    onOpenSidebar: () -> Unit,
    onOpenItem: (CatalogItem) -> Unit,
    firstKeyRequester: FocusRequester,
    contentActive: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val query = remember { mutableStateOf("") }
    // Seeded from the cached unfiltered search, so a revisit can draw results on the first frame;
    // with no cache it starts empty and the load effect below fills it.
    val results = remember { mutableStateOf(CatalogRepository.cachedSearch("") ?: emptyList()) }
    // The query the current results were fetched for.
    val completedQuery = remember { mutableStateOf("") }
    // Bumped for every repository search so that late responses can be dropped.
    val searchSeq = remember { mutableIntStateOf(0) }
    // Swaps the key grid between LetterRows and SymbolRows; both are six rows of six, so the
    // per-row edge requesters line up either way.
    val showSymbols = remember { mutableStateOf(false) }
    // Focus area the user last used on this page, restored when the page becomes active.
    val lastFocusArea = remember { mutableStateOf(SearchFocusArea.Keyboard) }
    // Read once here, then kept current by the listener registered below.
    val recentQueries = remember { mutableStateOf(UserLibrary.recentQueryStrings()) }
    // Index of the result card last focused or targeted; updateQuery resets it to 0 on every
    // changed query, and moveToResults clamps it into range before use.
    val focusedResultIndex = remember { mutableIntStateOf(0) }
    // Set by moveToResults when asked to move while there are no results; the query effect checks
    // it after each result update and completes the move. Typing and moveToKeyboard clear it.
    val pendingMoveToResults = remember { mutableStateOf(false) }
    // These four requesters land, in SearchKeyboardColumn, on the Backspace key, the Go key, the
    // Clear button of the recents row and the first recent chip, in that order.
    val deleteKeyRequester = remember { FocusRequester() }
    val sideKeyRequester = remember { FocusRequester() }
    val bottomKeyRequester = remember { FocusRequester() }
    val actionKeyRequester = remember { FocusRequester() }
    // One requester per visible recent chip; slot 0 reuses actionKeyRequester, so Down from Go,
    // which targets that requester, lands on the first chip.
    val keyRequesters = remember {
        List(3) { if (it == 0) actionKeyRequester else FocusRequester() }
    }
    // One per key row, attached to the last key of that row; six matches the row count of both
    // layouts.
    val columnRequesters = remember { List(6) { FocusRequester() } }
    // The keyboard control that focus returns to. Focused row-end keys, Backspace, Go, Clear and
    // the chips overwrite it, while Space, interior keys and the symbols toggle leave it alone. It
    // starts on Backspace.
    val lastKeyboardRequester = remember { mutableStateOf(deleteKeyRequester) }
    rememberLazyListState()
    rememberCoroutineScope()
    val context = LocalContext.current
    // Chosen on every composition, so toggling showSymbols swaps the key labels in place.
    val rows = if (showSymbols.value) SymbolRows else LetterRows
    val keyboardGap = LumenDimens.keyboardGap
    remember(results.value.size) { List(results.value.size) { FocusRequester() } }
    val resultColumns = remember { mutableIntStateOf(6) }
    // Both are passed to NativeSearchGrid: focusResultCard stores the target card in
    // gridFocusIndex and increments gridFocusToken, so two moves to the same card still change a
    // value the grid receives.
    val gridFocusToken = remember { mutableIntStateOf(0) }
    val gridFocusIndex = remember { mutableIntStateOf(0) }

    // Keep recent queries in sync with the library.
    DisposableEffect(Unit) {
        // The listener replaces the whole list from UserLibrary rather than patching it.
        val listener: () -> Unit = { recentQueries.value = UserLibrary.recentQueryStrings() }
        UserLibrary.addListener(listener)
        // Refreshes right after registering, which picks up any change made between the initial
        // read and the listener being added.
        recentQueries.value = UserLibrary.recentQueryStrings()
        // Unregistering on disposal stops UserLibrary from calling into a page that has left
        // composition.
        onDispose { UserLibrary.removeListener(listener) }
    }

    // Keyed on contentActive, so each switch to active restarts the restore, and a switch to
    // inactive cancels a restore still waiting on its delay.
    LaunchedEffect(contentActive) {
        if (!contentActive) return@LaunchedEffect
        // Short pause before restoring focus.
        delay(32L)
        // Restores the area recorded in lastFocusArea. The keyboard branch tries
        // lastKeyboardRequester, then Backspace, then Space. The results branch does nothing when
        // the list is empty.
        when (lastFocusArea.value) {
            SearchFocusArea.Keyboard -> moveToKeyboard(
                pendingMoveToResults,
                lastFocusArea,
                lastKeyboardRequester,
                deleteKeyRequester,
                firstKeyRequester,
            )
            SearchFocusArea.Results -> if (results.value.isNotEmpty()) {
                moveToResults(
                    results,
                    pendingMoveToResults,
                    focusedResultIndex,
                    lastFocusArea,
                    gridFocusIndex,
                    gridFocusToken,
                )
            }
        }
    }

    // Initial load of the unfiltered catalog when nothing is shown yet.
    LaunchedEffect(Unit) {
        // Runs when the screen enters composition and focuses the Space key before any loading.
        firstKeyRequester.requestFocus()
        // Skips the fetch when the cache already seeded results or a query is present.
        if (query.value.isNotBlank() || results.value.isNotEmpty()) return@LaunchedEffect
        val fetched = try {
            CatalogRepository.search("")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving composition stops the coroutine, instead of
            // the catch-all turning it into an empty result.
            throw e
        } catch (t: Throwable) {
            // Any other failure shows as an empty catalog rather than an error.
            emptyList()
        }
        // Keep whatever a query typed meanwhile has shown.
        if (query.value.isNotBlank()) return@LaunchedEffect
        results.value = fetched
        completedQuery.value = ""
    }

    // Restarts on every change to the raw query text, cancelling the previous run, including its
    // 100ms wait, before it can write results. An empty query reloads the unfiltered list, a
    // cached query is applied at once, and anything else is debounced and searched.
    LaunchedEffect(query.value) {
        val completeAt = query.value.trim()
        if (completeAt.isEmpty()) {
            // Uses the cached unfiltered list when present; otherwise fetches it, with failures
            // shown as empty.
            val all = CatalogRepository.cachedSearch("") ?: try {
                CatalogRepository.search("")
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                emptyList()
            }
            results.value = all
            completedQuery.value = ""
            if (pendingMoveToResults.value && results.value.isNotEmpty()) {
                // Waits one frame so the new results are composed before focus is sent to a card.
                withFrameNanos {}
                moveToResults(
                    results,
                    pendingMoveToResults,
                    focusedResultIndex,
                    lastFocusArea,
                    gridFocusIndex,
                    gridFocusToken,
                )
            }
            return@LaunchedEffect
        }
        // A hit marks completedQuery as this query, which ends the Searching… state in
        // BoxConstraintsContent.
        val cached = CatalogRepository.cachedSearch(completeAt)
        if (cached != null) {
            results.value = cached
            completedQuery.value = completeAt
            if (pendingMoveToResults.value && results.value.isNotEmpty()) {
                withFrameNanos {}
                moveToResults(
                    results,
                    pendingMoveToResults,
                    focusedResultIndex,
                    lastFocusArea,
                    gridFocusIndex,
                    gridFocusToken,
                )
            }
            return@LaunchedEffect
        }
        // Each uncached search takes a new sequence number, which the check after the fetch
        // compares against.
        searchSeq.intValue += 1
        val seq = searchSeq.intValue
        // Debounce: typing a and then b within 100ms restarts this effect for "ab" and cancels the
        // wait for "a", so only "ab" reaches the repository.
        delay(100L)
        val computed = try {
            CatalogRepository.search(completeAt)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            emptyList()
        }
        // Drops the answer if another search has started since or the trimmed query no longer
        // matches, e.g. the "ab" run holds seq 4 and the query has become "abc".
        if (seq != searchSeq.intValue || query.value.trim() != completeAt) return@LaunchedEffect
        results.value = computed
        completedQuery.value = completeAt
        if (pendingMoveToResults.value && results.value.isNotEmpty()) {
            withFrameNanos {}
            moveToResults(
                results,
                pendingMoveToResults,
                focusedResultIndex,
                lastFocusArea,
                gridFocusIndex,
                gridFocusToken,
            )
        }
        // Only non-empty answers are prefetched, and only after results and focus have been
        // updated.
        if (computed.isNotEmpty()) {
            CatalogRepository.prefetchRow(
                context,
                CatalogRow("search", "Search", computed),
            )
        }
    }

    // rememberUpdatedState lets the dispose block, created once, read the latest query instead of
    // the empty one from the first composition.
    val queryState = rememberUpdatedState(query.value)
    DisposableEffect(Unit) {
        onDispose {
            // Runs whenever the screen leaves composition, however it was closed, so a typed query
            // is recorded even without pressing Back; blank queries are skipped.
            val last = queryState.value.trim()
            if (last.isNotEmpty()) {
                UserLibrary.addRecentQuery(last)
            }
        }
    }

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(LumenColors.background)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Preview handling on the root sees Back and Escape before the focused control, so
                // one press closes the page from anywhere on it. Only KeyDown is handled, and the
                // event is consumed.
                when (event.key) {
                    Key.Back, Key.Escape -> {
                        val t = query.value.trim()
                        if (t.isNotEmpty()) {
                            // Records the trimmed query and refreshes the local list before
                            // closing; an all-space query is not saved.
                            UserLibrary.addRecentQuery(t)
                            recentQueries.value = UserLibrary.recentQueryStrings()
                        }
                        onClose()
                        true
                    }
                    else -> false
                }
            }
            .padding(start = 8.dp, top = 24.dp, end = 8.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Fixed-width keyboard column; the results column takes the remaining width.
        BoxWithConstraints(
            Modifier
                .width(LumenDimens.keyboardWidth)
                .fillMaxHeight(),
        ) {
            // Arguments are positional and the callee's parameter names differ: results arrive as
            // keyboardState, pendingMoveToResults as typedState, focusedResultIndex as
            // cursorState, completedQuery as suggestionsState, gridFocusIndex as rowIndexState and
            // gridFocusToken as colIndexState.
            SearchKeyboardColumn(
                keyboardGap,
                recentQueries,
                query,
                rows,
                firstKeyRequester,
                onOpenSidebar,
                deleteKeyRequester,
                lastFocusArea,
                pendingMoveToResults,
                focusedResultIndex,
                completedQuery,
                results,
                lastKeyboardRequester,
                gridFocusIndex,
                gridFocusToken,
                columnRequesters,
                sideKeyRequester,
                showSymbols,
                actionKeyRequester,
                bottomKeyRequester,
                keyRequesters,
            )
        }
        Spacer(Modifier.width(14.dp))
        BoxWithConstraints(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            // Also positional: firstKeyRequester becomes resultsRequester, gridFocusToken arrives
            // as gridColumnsState and gridFocusIndex as gridFocusState. The BoxWithConstraints
            // scope is passed last so the empty state can align itself.
            BoxConstraintsContent(
                contentActive,
                onOpenItem,
                firstKeyRequester,
                resultColumns,
                query,
                completedQuery,
                results,
                lastFocusArea,
                gridFocusToken,
                gridFocusIndex,
                focusedResultIndex,
                recentQueries,
                pendingMoveToResults,
                lastKeyboardRequester,
                deleteKeyRequester,
                this,
            )
        }
    }
}

/**
 * Six rows of six: the 26 letters followed by the ten digits, read left to right.
 */
private val LetterRows = listOf(
    listOf("a", "b", "c", "d", "e", "f"),
    listOf("g", "h", "i", "j", "k", "l"),
    listOf("m", "n", "o", "p", "q", "r"),
    listOf("s", "t", "u", "v", "w", "x"),
    listOf("y", "z", "1", "2", "3", "4"),
    listOf("5", "6", "7", "8", "9", "0"),
)

/**
 * Same six-by-six shape as LetterRows, so toggling keeps the row count and the row-end requesters
 * aligned.
 */
private val SymbolRows = listOf(
    listOf("{", "}", "[", "]", "<", ">"),
    listOf("(", ")", "/", "\\", "|", "~"),
    listOf("!", "@", "#", "$", "%", "^"),
    listOf("&", "*", "+", "=", "_", "-"),
    listOf(":", ";", "\"", "'", "?", ","),
    listOf(".", "`", "°", "€", "£", "¥"),
)

/**
 * Zero corner radius, so the keyboard panel background is drawn square.
 */
private val PanelShape = RoundedCornerShape(0.dp)

private val ResultRowGap = 16.dp

// Square recent-search chip. Focus turns the surface white with black text
// and draws a white outline around it.
private val RecentChipShape: Shape = RectangleShape
/**
 * Used only as the focused border of RecentSearchChip.
 */
private val RecentFocusStroke = BorderStroke(width = 2.dp, color = Color.White)

/**
 * Shared chip height. Counted three times in recentBlock, so it should match the chips' real
 * height.
 */
private val RecentChipHeight = 32.dp
/**
 * Spacing between stacked chips; recentBlock counts two of these gaps for three chips.
 */
private val RecentChipGap = 4.dp

// Top-level helpers of the search screen: state readers, focus movement between the keyboard
// and results, and query and recent-search handling.
// State writers used here are the set* helpers in SearchScreenKt.kt.
private fun readQuery(state: MutableState<String>): String = state.value
private fun readResults(state: MutableState<List<CatalogItem>>): List<CatalogItem> = state.value
private fun readLastQuery(state: MutableState<String>): String = state.value
private fun readFocusIndex(state: MutableIntState): Int = state.intValue
private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFocusArea(state: MutableState<SearchFocusArea>): SearchFocusArea = state.value
private fun readRecent(state: MutableState<List<String>>): List<String> = state.value
private fun readResultIndex(state: MutableIntState): Int = state.intValue
/**
 * The showHint flag these two touch is pendingMoveToResults in SearchScreen.
 */
private fun readShowHint(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowHint(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readKeyboardRequester(state: MutableState<FocusRequester>): FocusRequester = state.value
private fun readHoverIndex(state: MutableIntState): Int = state.intValue
private fun readFocusCount(state: MutableIntState): Int = state.intValue
private fun readSavedIndex(state: MutableIntState): Int = state.intValue

/**
 * Clamps index into the result list, records it as both the focused result and the grid target,
 * marks Results active, then increments the token. With five results, index 9 becomes 4 and index
 * -2 becomes 0. On an empty list it returns before clamping.
 */
private fun focusResultCard(
    results: MutableState<List<CatalogItem>>,
    resultIndex: MutableIntState,
    focusArea: MutableState<SearchFocusArea>,
    savedIndex: MutableIntState,
    focusCount: MutableIntState,
    index: Int,
) {
    if (readResults(results).isEmpty()) return
    val target = index.coerceIn(0, readResults(results).lastIndex)
    setResultIndex(resultIndex, target)
    setFocusArea(focusArea, SearchFocusArea.Results)
    setFocusIndex(savedIndex, target)
    setSectionIndex(focusCount, readFocusCount(focusCount) + 1)
}

/**
 * Always returns true. With no results it only raises the pending flag, which the query effect
 * honours once a non-empty list arrives. Otherwise it clears the flag and targets the last focused
 * card, clamped, so Go after a narrowing search lands on a card that still exists.
 */
internal fun moveToResults(
    results: MutableState<List<CatalogItem>>,
    showHint: MutableState<Boolean>,
    resultIndex: MutableIntState,
    focusArea: MutableState<SearchFocusArea>,
    savedIndex: MutableIntState,
    focusCount: MutableIntState,
): Boolean {
    if (readResults(results).isEmpty()) {
        writeShowHint(showHint, true)
        return true
    }
    writeShowHint(showHint, false)
    val target = readResultIndex(resultIndex).coerceIn(0, readResults(results).lastIndex)
    focusResultCard(results, resultIndex, focusArea, savedIndex, focusCount, target)
    return true
}

/**
 * Clears the pending move and marks Keyboard active before any request, so the area is recorded
 * even if every request fails. Returns false only if all three requests throw.
 */
private fun moveToKeyboard(
    showHint: MutableState<Boolean>,
    focusArea: MutableState<SearchFocusArea>,
    keyboardRequester: MutableState<FocusRequester>,
    focusRequester: FocusRequester,
    fallbackFocusRequester: FocusRequester,
): Boolean {
    writeShowHint(showHint, false)
    setFocusArea(focusArea, SearchFocusArea.Keyboard)

    // Try the keyboard's own requester first, then the anchor, then the fallback.
    if (runCatching { readKeyboardRequester(keyboardRequester).requestFocus() }.isSuccess) return true

    // runCatching counts a call as successful when it returns without throwing; a FocusRequester
    // not attached to any node throws, which passes control to the next candidate.
    if (runCatching { focusRequester.requestFocus() }.isSuccess) return true

    return runCatching { fallbackFocusRequester.requestFocus() }.isSuccess
}

/**
 * Runs synchronously on every key press to give an immediate answer before the debounced
 * repository search. When the trimmed text is unchanged only the raw text is stored, so a trailing
 * space keeps the current results and focus index.
 */
private fun updateQuery(
    showHint: MutableState<Boolean>,
    query: MutableState<String>,
    resultIndex: MutableIntState,
    lastQuery: MutableState<String>,
    results: MutableState<List<CatalogItem>>,
    value: String,
) {
    writeShowHint(showHint, false)
    val oldTrim = readQuery(query).trim()
    setQueryText(query, value)
    val newTrim = value.trim()
    if (newTrim == oldTrim) return

    // A changed query always starts focus at the first card.
    setResultIndex(resultIndex, 0)

    // Empty query
    if (newTrim.isEmpty()) {
        // With the query empty, the unfiltered cache is shown, or nothing when the cache is empty.
        setSelectedText(lastQuery, "")
        val defaultResults = CatalogRepository.cachedSearch("") ?: emptyList()
        setSearchResults(results, defaultResults)
        return
    }

    // Cache hit
    CatalogRepository.cachedSearch(newTrim)?.also {
        setSearchResults(results, it)
        // A cache hit counts as complete, so BoxConstraintsContent does not show Searching… for
        // it.
        setSelectedText(lastQuery, newTrim)
        return
    }

    // Cache miss — search the catalog locally, else narrow the current results by title
    setSelectedText(lastQuery, "")
    // completedQuery stays empty on a miss, so the screen reads as searching until the query
    // effect finishes the real search.
    val instant = CatalogRepository.instantSearch(newTrim)
    if (instant.isNotEmpty()) {
        setSearchResults(results, instant)
    } else {
        // Coming from an empty query there is nothing to narrow, so show no results.
        if (oldTrim.isEmpty()) {
            setSearchResults(results, emptyList())
        } else {
            // Case-insensitive substring match on the titles shown now: going from "ab" to "abc"
            // keeps only cards whose title contains "abc".
            val lower = newTrim.lowercase()
            setSearchResults(results, readResults(results).filter { it.title.lowercase().contains(lower) })
        }
    }
}

/**
 * Called when a result is opened and when a recent chip is chosen. Blank queries are not saved,
 * and the local list is then replaced from UserLibrary, so order and length follow the library.
 */
internal fun saveTypedQuery(query: MutableState<String>, recent: MutableState<List<String>>) {
    val q = readQuery(query).trim()
    if (q.isEmpty()) return
    UserLibrary.addRecentQuery(q)
    setRecentSearches(recent, UserLibrary.recentQueryStrings())
}

/**
 * Replaces the whole query with the chosen text, records it, then moves to results. If the update
 * leaves results empty, moveToResults only sets the pending flag, and the query effect completes
 * the move once the search returns something.
 */
private fun applyRecent(
    showHint: MutableState<Boolean>,
    query: MutableState<String>,
    resultIndex: MutableIntState,
    lastQuery: MutableState<String>,
    results: MutableState<List<CatalogItem>>,
    recent: MutableState<List<String>>,
    focusArea: MutableState<SearchFocusArea>,
    savedIndex: MutableIntState,
    focusCount: MutableIntState,
    value: String,
) {
    updateQuery(showHint, query, resultIndex, lastQuery, results, value)
    saveTypedQuery(query, recent)
    moveToResults(results, showHint, resultIndex, focusArea, savedIndex, focusCount)
}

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
    typedState: MutableState<Boolean>,
    cursorState: MutableIntState,
    suggestionsState: MutableState<String>,
    keyboardState: MutableState<List<CatalogItem>>,
    lastFocus: MutableState<FocusRequester>,
    rowIndexState: MutableIntState,
    colIndexState: MutableIntState,
    rowEndRequesters: List<FocusRequester>,
    goRequester: FocusRequester,
    symbols: MutableState<Boolean>,
    recentRequester: FocusRequester,
    clearRecentsRequester: FocusRequester,
    recentChipRequesters: List<FocusRequester>
) {
    // Sizes the keys from the height left by the fixed parts. recentBlock is a 10dp spacer, a 28dp
    // header, three 32dp chips and two 4dp gaps: 142dp.
    val hasRecents = recentQueries.value.isNotEmpty()
    val fieldHeight = 44.dp
    // The 44dp field plus the 8dp spacer after it: 52dp.
    val fieldBlock = fieldHeight + 8.dp
    val recentBlock = if (hasRecents) {
        10.dp + 28.dp + RecentChipHeight * 3 + RecentChipGap * 2
    } else {
        0.dp
    }
    val panelPadding = LumenDimens.keyboardPanelPad * 2
    // The panel holds eight rows (the action row, six key rows and the bottom row), hence seven
    // gaps.
    val rowGaps = 7 * keySpacing
    // Whatever height is left is shared by the eight key rows, never below 26dp each.
    val keyArea = (maxHeight - fieldBlock - recentBlock - panelPadding - rowGaps).coerceAtLeast(26.dp * 8)
    // Example with a 600dp maxHeight, 6dp keySpacing, 10dp panel padding and recents shown: 600 -
    // 52 - 142 - 20 - 42 = 344dp, so each row gets 43dp unless keyboardKeyHeight is smaller. Below
    // 208dp the floor keeps rows at 26dp.
    val keyHeight = minOf(LumenDimens.keyboardKeyHeight, keyArea / 8)
    // keyGap spaces keys within a character row, while keySpacing spaces the rows and the action
    // keys.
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
            // An empty query shows the muted Search placeholder; longer text is clipped to one
            // line.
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
                // Space appends a space, which leaves the trimmed query and the results as they
                // were. Focusing it marks the keyboard active but does not make it the return
                // target.
                KeyCap(
                    { updateQuery(typedState, query, cursorState, suggestionsState, keyboardState, query.value + " ") },
                    LumenColors.keyActionFill,
                    Modifier
                        .weight(1f)
                        .height(keyHeight)
                        .focusRequester(spaceRequester)
                        .onFocusChanged {
                            if (it.isFocused) focusArea.value = SearchFocusArea.Keyboard
                        }
                        .sidebarEdgeLeft(focusSidebar)
                ) {
                    SpaceKeyLabel()
                }
                KeyCap(
                    {
                        // Does nothing on an empty query; otherwise drops the last character,
                        // which may be a space.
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
                        .onFocusChanged { onKeyboardHeaderFocused(backspaceRequester, focusArea, lastFocus, it) }
                        .focusProperties { right = FocusRequester.Cancel }
                        .onPreviewKeyEvent {
                            // Default right movement is cancelled, and key events go first to the
                            // handler built by SearchRightKeyHandler from the results and
                            // grid-focus state that moveToResults also uses.
                            SearchRightKeyHandler(
                                keyboardState,
                                typedState,
                                cursorState,
                                focusArea,
                                rowIndexState,
                                colIndexState
                            )(it)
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
                    // Interior keys only mark the area; the last key of each row also becomes the
                    // return target through its row requester.
                    row.forEachIndexed { keyIndex, key ->
                        val isLast = keyIndex == row.lastIndex
                        // Only the last key of a row owns that row's edge requester.
                        val edgeRequester = if (isLast) rowEndRequesters.getOrNull(rowIndex) else null
                        KeyCap(
                            {
                                // onKeyClicked appends through updateQuery, so letters, digits and
                                // symbols take the same path.
                                onKeyClicked(key, query, typedState, cursorState, suggestionsState, keyboardState)
                            },
                            LumenColors.keyFill,
                            Modifier
                                .weight(1f)
                                .height(keyHeight)
                                .then(if (edgeRequester != null) Modifier.focusRequester(edgeRequester) else Modifier)
                                .onFocusChanged { onKeyFocused(edgeRequester, focusArea, lastFocus, it) }
                                .then(if (keyIndex == 0) Modifier.sidebarEdgeLeft(focusSidebar) else Modifier)
                                .then(
                                    if (isLast) {
                                        // Row-end keys get the same right-edge handling as
                                        // Backspace: no default right move, and
                                        // SearchRightKeyHandler sees the events.
                                        Modifier
                                            .focusProperties { right = FocusRequester.Cancel }
                                            .onPreviewKeyEvent {
                                                SearchRightKeyHandler(
                                                    keyboardState,
                                                    typedState,
                                                    cursorState,
                                                    focusArea,
                                                    rowIndexState,
                                                    colIndexState
                                                )(it)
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
                    // The label names the layout the key switches to.
                    Text(
                        text = if (symbols.value) "ABC" else "#+=",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = outfitFamily
                    )
                }
                KeyCap(
                    {
                        // Go moves to results, or arms the pending move when none are shown yet.
                        moveToResults(keyboardState, typedState, cursorState, focusArea, rowIndexState, colIndexState)
                    },
                    LumenColors.keyActionFill,
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusRequester(goRequester)
                        .onFocusChanged { onKeyboardFooterFocused(goRequester, focusArea, lastFocus, it) }
                        .focusProperties {
                            right = FocusRequester.Cancel
                            // Down from Go targets the first recent chip only when chips exist;
                            // otherwise default downward movement applies.
                            if (hasRecents) down = recentRequester
                        }
                        .onPreviewKeyEvent {
                            SearchRightKeyHandler(
                                keyboardState,
                                typedState,
                                cursorState,
                                focusArea,
                                rowIndexState,
                                colIndexState
                            )(it)
                        }
                ) {
                    GoKeyLabel()
                }
            }
        }
        // The recents section appears only while the list is non-empty, matching the height
        // reserved in recentBlock.
        if (hasRecents) {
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
                        // Clears the library and the local list at once, which removes this whole
                        // section on the next composition.
                        UserLibrary.clearRecentQueries()
                        recentQueries.value = emptyList()
                    },
                    Modifier
                        .focusRequester(clearRecentsRequester)
                        .onFocusChanged { onActionRowFocused(clearRecentsRequester, focusArea, lastFocus, it) }
                        .focusProperties { right = FocusRequester.Cancel }
                        .onPreviewKeyEvent {
                            SearchRightKeyHandler(
                                keyboardState,
                                typedState,
                                cursorState,
                                focusArea,
                                rowIndexState,
                                colIndexState
                            )(it)
                        }
                )
            }
            Column(
                modifier = Modifier.width(LumenDimens.keyboardWidth),
                verticalArrangement = Arrangement.spacedBy(RecentChipGap)
            ) {
                // At most three chips, the number recentBlock reserves room for and the number of
                // requesters SearchScreen supplies.
                recentQueries.value.take(3).forEachIndexed { index, recent ->
                    val chipRequester = recentChipRequesters.getOrElse(index) { recentRequester }
                    RecentSearchChip(
                        recent,
                        {
                            // Choosing a chip replaces the query with its text rather than
                            // appending to it.
                            onRecentClicked(
                                recent,
                                query,
                                typedState,
                                cursorState,
                                suggestionsState,
                                keyboardState,
                                focusArea,
                                recentQueries,
                                rowIndexState,
                                colIndexState
                            )
                        },
                        Modifier
                            .fillMaxWidth()
                            .focusRequester(chipRequester)
                            .onFocusChanged { onRecentFocused(chipRequester, focusArea, lastFocus, it) }
                            .focusProperties { right = FocusRequester.Cancel }
                            .onPreviewKeyEvent {
                                SearchRightKeyHandler(
                                    keyboardState,
                                    typedState,
                                    cursorState,
                                    focusArea,
                                    rowIndexState,
                                    colIndexState
                                )(it)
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


// Focus handlers for the keyboard controls: a focused control marks the keyboard
// as the active area and becomes the requester that focus returns to.
private fun onKeyboardHeaderFocused(
    requester: FocusRequester,
    focusAreaState: MutableState<SearchFocusArea>,
    pendingFocusState: MutableState<FocusRequester>,
    focusState: FocusState,
) {
    // Same body as onKeyboardFooterFocused, onActionRowFocused and onRecentFocused. Losing focus
    // changes nothing, so the last control to gain focus stays the return target.
    if (focusState.isFocused) {
        setFocusArea(focusAreaState, SearchFocusArea.Keyboard)
        setRequester(pendingFocusState, requester)
    }
}

/**
 * Takes a nullable requester: interior keys pass null and only mark the area, keeping the previous
 * return target.
 */
private fun onKeyFocused(
    requester: FocusRequester?,
    focusAreaState: MutableState<SearchFocusArea>,
    pendingFocusState: MutableState<FocusRequester>,
    focusState: FocusState,
) {
    if (focusState.isFocused) {
        setFocusArea(focusAreaState, SearchFocusArea.Keyboard)
        if (requester != null) {
            setRequester(pendingFocusState, requester)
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
    // Key text is appended to the raw query, spaces included.
    updateQuery(
        keyboardFocusedState,
        queryState,
        focusedIndexState,
        lastQueryState,
        resultsState,
        readQuery(queryState) + key,
    )
}

/**
 * Used by the Go key.
 */
private fun onKeyboardFooterFocused(
    requester: FocusRequester,
    focusAreaState: MutableState<SearchFocusArea>,
    pendingFocusState: MutableState<FocusRequester>,
    focusState: FocusState,
) {
    if (focusState.isFocused) {
        setFocusArea(focusAreaState, SearchFocusArea.Keyboard)
        setRequester(pendingFocusState, requester)
    }
}

/**
 * Used by the Clear button of the recents row.
 */
private fun onActionRowFocused(
    requester: FocusRequester,
    focusAreaState: MutableState<SearchFocusArea>,
    pendingFocusState: MutableState<FocusRequester>,
    focusState: FocusState,
) {
    if (focusState.isFocused) {
        setFocusArea(focusAreaState, SearchFocusArea.Keyboard)
        setRequester(pendingFocusState, requester)
    }
}

/**
 * Forwards to applyRecent. The caller passes gridFocusIndex as resultIndexState and gridFocusToken
 * as gridFocusState, which applyRecent treats as the saved index and the focus count.
 */
private fun onRecentClicked(
    recent: String,
    queryState: MutableState<String>,
    keyboardFocusedState: MutableState<Boolean>,
    focusedIndexState: MutableIntState,
    lastQueryState: MutableState<String>,
    resultsState: MutableState<List<CatalogItem>>,
    focusAreaState: MutableState<SearchFocusArea>,
    recentQueriesState: MutableState<List<String>>,
    resultIndexState: MutableIntState,
    gridFocusState: MutableIntState,
) {
    applyRecent(
        keyboardFocusedState,
        queryState,
        focusedIndexState,
        lastQueryState,
        resultsState,
        recentQueriesState,
        focusAreaState,
        resultIndexState,
        gridFocusState,
        recent,
    )
}

/**
 * Used by each recent chip, with that chip's own requester.
 */
private fun onRecentFocused(
    requester: FocusRequester,
    focusAreaState: MutableState<SearchFocusArea>,
    pendingFocusState: MutableState<FocusRequester>,
    focusState: FocusState,
) {
    if (focusState.isFocused) {
        setFocusArea(focusAreaState, SearchFocusArea.Keyboard)
        setRequester(pendingFocusState, requester)
    }
}

/**
 * Picks one of three states from the query, completedQuery and results. Searching… shows when a
 * query is pending with nothing to show. The grid shows whenever results exist. The no-results
 * picture shows once a non-empty query has completed empty.
 */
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
    setFocusIndex(focusedIndexState, 6)
    val trimmed = readQuery(queryState).trim()
    // A query whose results have not come back yet reads as searching, not as no results.
    val isSearching = trimmed.isNotEmpty() && readLastQuery(lastQueryState) != trimmed
    // Example: typing "xq" with no cache or instant match leaves completedQuery and results empty,
    // so Searching… shows. When the search returns nothing, completedQuery becomes "xq" and the
    // block below takes over.
    if (isSearching && readResults(resultsState).isEmpty()) {
        Text(
            text = "Searching\u2026",
            modifier = Modifier.padding(start = 10.dp, top = 16.dp),
            color = LumenColors.textMuted,
            fontSize = 16.sp,
            fontFamily = outfitFamily,
        )
    } else if (readResults(resultsState).isNotEmpty()) {
        // remember without keys is enough here, because the captured states are remembered objects
        // that stay the same across compositions.
        val onItemFocused: (Int, CatalogItem) -> Unit = remember {
            { index: Int, _: CatalogItem ->
                setFocusArea(focusAreaState, SearchFocusArea.Results)
                setResultIndex(resultIndexState, index)
            }
        }
        // Records the typed query and the item before handing the item to the caller.
        val onItemClick: (CatalogItem) -> Unit = remember(onResultSelected) {
            { item: CatalogItem ->
                saveTypedQuery(queryState, recentQueriesState)
                UserLibrary.addRecentSearch(item)
                onResultSelected(item)
            }
        }
        // Returns to the last keyboard target, then Backspace, then the Space key held by
        // resultsRequester.
        val onMoveToKeyboard: () -> Unit = remember(resultsRequester) {
            {
                moveToKeyboard(
                    keyboardFocusedState,
                    focusAreaState,
                    pendingFocusState,
                    keyboardRequester,
                    resultsRequester,
                )
            }
        }
        // The grid is told it owns focus only while the page is active and the last area was
        // Results. It also gets the token and target index that focusResultCard writes.
        NativeSearchGrid(
            readResults(resultsState),
            isActive && readFocusArea(focusAreaState) == SearchFocusArea.Results,
            readFocusCount(gridColumnsState),
            readSavedIndex(gridFocusState),
            onItemFocused,
            onItemClick,
            onMoveToKeyboard,
            Modifier.fillMaxSize(),
        )
    }

    // Requiring isSearching to be false means a query still in flight never shows the no-results
    // picture.
    if (!isSearching && readResults(resultsState).isEmpty() && trimmed.isNotEmpty()) {
        // align is only available in a BoxScope, so the passed BoxWithConstraints scope supplies
        // it.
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

// ── Recent search chip ───────────────────────────────────────────────────

// Compact "Clear" control for the recents row. Same square shape, border and
// glow as the chips, with a muted label and the delete glyph; focus inverts it
// like the other controls.
@Composable
private fun ClearRecentsButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The local focus flag drives the icon tint and label colour, which are set explicitly rather
    // than taken from the surface content colour.
    var focused by remember { mutableStateOf(false) }
    val labelColor = if (focused) Color.Black else LumenColors.textMuted
    val recentChipColors = ClickableSurfaceDefaults.colors(
        containerColor = Color.Transparent,
        contentColor = LumenColors.textPrimary,
        focusedContainerColor = Color.White,
        focusedContentColor = Color.Black,
    )
    // focusedScale 1.0 keeps the button from growing on focus; the white fill and the 1.5dp white
    // outline are the only focus cues.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RectangleShape, RectangleShape),
        colors = recentChipColors,
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.0f),
        border = ClickableSurfaceDefaults.border(
            border = Border.None,
            focusedBorder = Border(
                border = BorderStroke(1.5.dp, Color.White),
                shape = RectangleShape,
            ),
        ),
        glow = ClickableSurfaceDefaults.glow(
            glow = Glow.None,
            focusedGlow = Glow.None,
        ),
        modifier = modifier
            .height(20.dp)
            .onFocusChanged {
                focused = it.isFocused
            },
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_remove_continue),
                contentDescription = null,
                tint = labelColor,
                modifier = Modifier.size(10.dp),
            )
            Text(
                text = "Clear",
                color = labelColor,
                fontFamily = outfitFamily,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun RecentSearchChip(
    s: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tracks focus locally to turn the label black on the white focused fill.
    var focused by remember { mutableStateOf(false) }
    val shape = RecentChipShape
    val recentChipColors = ClickableSurfaceDefaults.colors(
        containerColor = LumenColors.keyboardPanel,
        contentColor = LumenColors.textPrimary,
        focusedContainerColor = Color.White,
        focusedContentColor = Color.Black,
    )
    val recentChipGlow = ClickableSurfaceDefaults.glow(
        glow = Glow.None,
        focusedGlow = Glow.None,
    )

    // Unfocused chips use the keyboard panel colour. Focus switches to a white fill, black content
    // and RecentFocusStroke, with no scale change or glow.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(shape, shape),
        colors = recentChipColors,
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.0f),
        border = ClickableSurfaceDefaults.border(
            border = Border.None,
            focusedBorder = Border(
                border = RecentFocusStroke,
                shape = shape,
            ),
        ),
        glow = recentChipGlow,
        modifier = modifier
            .height(RecentChipHeight)
            .onFocusChanged { focused = it.isFocused },
    ) {
        // Query label, centered in the chip.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .padding(start = 6.dp, end = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = s,
                color = if (focused) Color.Black else LumenColors.textPrimary,
                fontFamily = outfitFamily,
            )
        }
    }
}
