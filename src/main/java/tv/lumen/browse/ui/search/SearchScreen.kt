package tv.lumen.browse.ui.search

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.LumenDimens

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
    // A null cache gives an empty list, which lets the initial load below fetch the catalog.
    val results = remember { mutableStateOf(CatalogRepository.cachedSearch("") ?: emptyList()) }
    // The query the current results were fetched for.
    val completedQuery = remember { mutableStateOf("") }
    // Bumped for every repository search so that late responses can be dropped.
    val searchSeq = remember { mutableIntStateOf(0) }
    val showSymbols = remember { mutableStateOf(false) }
    // Focus area the user last used on this page, restored when the page becomes active.
    val lastFocusArea = remember { mutableStateOf(SearchFocusArea.Keyboard) }
    val recentQueries = remember { mutableStateOf(UserLibrary.recentQueryStrings()) }
    val focusedResultIndex = remember { mutableIntStateOf(0) }
    val pendingMoveToResults = remember { mutableStateOf(false) }
    val deleteKeyRequester = remember { FocusRequester() }
    val sideKeyRequester = remember { FocusRequester() }
    val bottomKeyRequester = remember { FocusRequester() }
    val actionKeyRequester = remember { FocusRequester() }
    val keyRequesters = remember {
        // Index 0 reuses actionKeyRequester, so both names point to the same focus target.
        List(3) { if (it == 0) actionKeyRequester else FocusRequester() }
    }
    val columnRequesters = remember { List(6) { FocusRequester() } }
    val lastKeyboardRequester = remember { mutableStateOf(deleteKeyRequester) }
    rememberLazyListState()
    rememberCoroutineScope()
    val context = LocalContext.current
    // Both key sets are six rows of six, so switching never changes the grid shape.
    val rows = if (showSymbols.value) SymbolRows else LetterRows
    val keyboardGap = LumenDimens.keyboardGap
    remember(results.value.size) { List(results.value.size) { FocusRequester() } }
    val resultColumns = remember { mutableIntStateOf(6) }
    val gridFocusToken = remember { mutableIntStateOf(0) }
    val gridFocusIndex = remember { mutableIntStateOf(0) }

    // Keep recent queries in sync with the library.
    DisposableEffect(Unit) {
        val listener: () -> Unit = { recentQueries.value = UserLibrary.recentQueryStrings() }
        UserLibrary.addListener(listener)
        // Read again after registering so a change made before the listener existed is not missed.
        recentQueries.value = UserLibrary.recentQueryStrings()
        onDispose { UserLibrary.removeListener(listener) }
    }

    // Restarts whenever contentActive changes; nothing happens while the page is inactive.
    LaunchedEffect(contentActive) {
        if (!contentActive) return@LaunchedEffect
        // Short pause before restoring focus.
        delay(32L)
        when (lastFocusArea.value) {
            SearchFocusArea.Keyboard -> moveToKeyboard(
                pendingMoveToResults,
                lastFocusArea,
                lastKeyboardRequester,
                deleteKeyRequester,
                firstKeyRequester,
            )
            // With no results, focus is left where it is instead of moving into an empty grid.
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
        firstKeyRequester.requestFocus()
        // Skip the fetch if results are already shown or the user has started typing.
        if (query.value.isNotBlank() || results.value.isNotEmpty()) return@LaunchedEffect
        results.value = try {
            CatalogRepository.search("")
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            emptyList()
        }
        completedQuery.value = ""
    }

    LaunchedEffect(query.value) {
        // Cache lookups and searches use the trimmed text, so "ab " and "ab" share a cache entry.
        val completeAt = query.value.trim()
        if (completeAt.isEmpty()) {
            // An empty query shows the whole catalog, taken from the cache when present, otherwise
            // fetched.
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
                // Wait one frame so the new results are composed before focus moves into them.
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
        // A cache hit skips the debounce and the sequence bump, so results appear at once.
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
        // Bumped before the delay so every search that is waiting or in flight compares against
        // the newest number.
        searchSeq.intValue += 1
        val seq = searchSeq.intValue
        // Debounce of 100 ms: each keystroke restarts this effect, so fast typing cancels it here
        // before any repository call is made.
        delay(100L)
        val computed = try {
            CatalogRepository.search(completeAt)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            emptyList()
        }
        // Drop this response if another search started meanwhile or the trimmed query no longer
        // matches, so a late reply never overwrites newer results.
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
        // Prefetch happens only after results are published and only when something was found.
        if (computed.isNotEmpty()) {
            CatalogRepository.prefetchRow(
                context,
                CatalogRow("search", "Search", computed),
            )
        }
    }

    // onDispose below would otherwise see the query captured on the first composition; this keeps
    // the latest typed text.
    val queryState = rememberUpdatedState(query.value)
    DisposableEffect(Unit) {
        onDispose {
            // A blank query is never saved; surrounding spaces are trimmed first.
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
                // Only KeyDown reaches here; returning true consumes Back or Escape so it goes no
                // further.
                when (event.key) {
                    Key.Back, Key.Escape -> {
                        val t = query.value.trim()
                        if (t.isNotEmpty()) {
                            // Save before closing, and refresh the chips so the list matches the
                            // library at once.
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
            keyboardRow(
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
        // Fixed gap between the keyboard column and the results column.
        Spacer(Modifier.width(14.dp))
        BoxWithConstraints(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            resultsColumn(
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
            )
        }
    }
}

/**
 * Six rows of six keys; the row width matches the six entries in columnRequesters.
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
 * Same 6 by 6 layout as LetterRows, so a key position stays valid when switching sets.
 */
private val SymbolRows = listOf(
    listOf("{", "}", "[", "]", "<", ">"),
    listOf("(", ")", "/", "\\", "|", "~"),
    listOf("!", "@", "#", "$", "%", "^"),
    listOf("&", "*", "+", "=", "_", "-"),
    listOf(":", ";", "\"", "'", "?", ","),
    listOf(".", "`", "°", "€", "£", "¥"),
)

private val PanelShape = RoundedCornerShape(0.dp)

private val ResultRowGap = 16.dp
private val RecentChipShape: Shape = RectangleShape
private val RecentFocusStroke = BorderStroke(width = 2.dp, color = Color.White)

private val RecentChipHeight = 32.dp
private val RecentChipGap = 4.dp
