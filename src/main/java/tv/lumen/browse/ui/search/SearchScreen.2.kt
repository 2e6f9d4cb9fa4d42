package tv.lumen.browse.ui.search

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.UserLibrary

// Top-level helpers of the search screen: state readers, focus movement between the keyboard
// and results, and query and recent-search handling.
// State writers used here and declared with the rest of the search screen:
//   private fun writeQuery(state: MutableState<String>, s: String)
//   private fun writeResults(state: MutableState<List<CatalogItem>>, list: List<CatalogItem>)
//   private fun writeLastQuery(state: MutableState<String?>, s: String?)
//   private fun writeFocusArea(state: MutableState<SearchFocusArea>, area: SearchFocusArea)
//   private fun writeRecent(state: MutableState<List<String>>, list: List<String>)
//   private fun writeResultIndex(state: MutableIntState, i: Int)
//   private fun writeFocusCount(state: MutableIntState, i: Int)
//   private fun writeSavedIndex(state: MutableIntState, i: Int)
private fun readQuery(state: MutableState<String>): String = state.value
private fun readResults(state: MutableState<List<CatalogItem>>): List<CatalogItem> = state.value
private fun readLastQuery(state: MutableState<String?>): String? = state.value
private fun readFocusIndex(state: MutableIntState): Int = state.intValue
private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFocusArea(state: MutableState<SearchFocusArea>): SearchFocusArea = state.value
private fun readRecent(state: MutableState<List<String>>): List<String> = state.value
private fun readResultIndex(state: MutableIntState): Int = state.intValue
private fun readShowHint(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowHint(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readKeyboardRequester(state: MutableState<FocusRequester>): FocusRequester = state.value
private fun readHoverIndex(state: MutableIntState): Int = state.intValue
private fun readFocusCount(state: MutableIntState): Int = state.intValue
private fun readSavedIndex(state: MutableIntState): Int = state.intValue

private fun focusResultCard(
    results: MutableState<List<CatalogItem>>,
    resultIndex: MutableIntState,
    focusArea: MutableState<SearchFocusArea>,
    savedIndex: MutableIntState,
    focusCount: MutableIntState,
    index: Int,
) {
    if (readResults(results).isEmpty()) return
    // The index is clamped into range, so 7 with five results focuses index 4.
    val target = index.coerceIn(0, readResults(results).lastIndex)
    writeResultIndex(resultIndex, target)
    writeFocusArea(focusArea, SearchFocusArea.Results)
    writeSavedIndex(savedIndex, target)
    // The counter changes on every call, even when the target index is the same as before.
    writeFocusCount(focusCount, readFocusCount(focusCount) + 1)
}

internal fun moveToResults(
    results: MutableState<List<CatalogItem>>,
    showHint: MutableState<Boolean>,
    resultIndex: MutableIntState,
    focusArea: MutableState<SearchFocusArea>,
    savedIndex: MutableIntState,
    focusCount: MutableIntState,
): Boolean {
    // Returns true even with no results, showing the hint instead of moving focus.
    if (readResults(results).isEmpty()) {
        writeShowHint(showHint, true)
        return true
    }
    writeShowHint(showHint, false)
    // A stored index left over from a longer list is clamped before use.
    val target = readResultIndex(resultIndex).coerceIn(0, readResults(results).lastIndex)
    focusResultCard(results, resultIndex, focusArea, savedIndex, focusCount, target)
    return true
}

private fun moveToKeyboard(
    showHint: MutableState<Boolean>,
    focusArea: MutableState<SearchFocusArea>,
    keyboardRequester: MutableState<FocusRequester>,
    focusRequester: FocusRequester,
    fallbackFocusRequester: FocusRequester,
): Boolean {
    writeShowHint(showHint, false)
    writeFocusArea(focusArea, SearchFocusArea.Keyboard)

    // Try the keyboard's own requester first, then the anchor, then the fallback.
    if (runCatching { readKeyboardRequester(keyboardRequester).requestFocus() }.isSuccess) return true

    if (runCatching { focusRequester.requestFocus() }.isSuccess) return true

    // Returns false only when all three requesters fail.
    return runCatching { fallbackFocusRequester.requestFocus() }.isSuccess
}

private fun updateQuery(
    showHint: MutableState<Boolean>,
    query: MutableState<String>,
    resultIndex: MutableIntState,
    lastQuery: MutableState<String?>,
    results: MutableState<List<CatalogItem>>,
    value: String,
) {
    writeShowHint(showHint, false)
    // Read the old text before writing the new one, because the trimmed old and new values are
    // compared below.
    val oldTrim = readQuery(query).trim()
    writeQuery(query, value)
    val newTrim = value.trim()
    // Changes only in surrounding whitespace still update the text but keep the current results
    // and index.
    if (newTrim == oldTrim) return

    // A new query starts focus back at the first result.
    writeResultIndex(resultIndex, 0)

    // Empty query
    if (newTrim.isEmpty()) {
        writeLastQuery(lastQuery, "")
        val defaultResults = CatalogRepository.cachedSearch("") ?: emptyList()
        writeResults(results, defaultResults)
        return
    }

    // Cache hit
    CatalogRepository.cachedSearch(newTrim)?.also {
        writeResults(results, it)
        writeLastQuery(lastQuery, newTrim)
        return
    }

    // Cache miss — search the catalog locally, else narrow the current results by title
    writeLastQuery(lastQuery, null)
    val instant = CatalogRepository.instantSearch(newTrim)
    if (instant.isNotEmpty()) {
        writeResults(results, instant)
    } else {
        // Coming from an empty query there is nothing to narrow, so show no results.
        if (oldTrim.isEmpty()) {
            writeResults(results, emptyList())
        } else {
            val lower = newTrim.lowercase()
            // This narrows the list already shown, not the whole catalog. For example, results for
            // "ab" filtered by "abc", ignoring case.
            writeResults(results, readResults(results).filter { it.title.lowercase().contains(lower) })
        }
    }
}

internal fun saveTypedQuery(query: MutableState<String>, recent: MutableState<List<String>>) {
    val q = readQuery(query).trim()
    // Blank queries are never saved.
    if (q.isEmpty()) return
    UserLibrary.addRecentQuery(q)
    // The list is re-read from UserLibrary after the add, not appended locally.
    writeRecent(recent, UserLibrary.recentQueryStrings())
}

private fun applyRecent(
    showHint: MutableState<Boolean>,
    query: MutableState<String>,
    resultIndex: MutableIntState,
    lastQuery: MutableState<String?>,
    results: MutableState<List<CatalogItem>>,
    recent: MutableState<List<String>>,
    focusArea: MutableState<SearchFocusArea>,
    savedIndex: MutableIntState,
    focusCount: MutableIntState,
    value: String,
) {
    // The query is updated first, so the save sees the new text and the focus move sees the new
    // results.
    updateQuery(showHint, query, resultIndex, lastQuery, results, value)
    saveTypedQuery(query, recent)
    moveToResults(results, showHint, resultIndex, focusArea, savedIndex, focusCount)
}
