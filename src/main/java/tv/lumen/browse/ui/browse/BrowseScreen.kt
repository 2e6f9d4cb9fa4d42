/*
 * Draws the My Board screen: a 200 dp column of hub entries on the left and, beside it, the
 * content of the selected entry. The selected section is Compose state keyed to the destination,
 * and null means continue watching. Clicking a hub entry changes the section and swaps the
 * right-hand content. A UserLibrary listener bumps a version counter. Together with refreshKey,
 * that counter makes the continue, history and search lists be read again. Shelves are drawn by
 * NativeHeroShelfLibrary, which calls focusHub to send focus back to the hub entry of the current
 * section.
 */
package tv.lumen.browse.ui.browse

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.Destination
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.ui.browse.leanback.NativeHeroShelfLibrary
import tv.lumen.browse.ui.icons.LumenDrawables
import tv.lumen.browse.ui.profile.UserMenuScreen
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.outfitFamily

/** The board's first entry: what is being watched, before the [BoardSection]s. */
private const val ContinueLabel = "Continue watching"

/**
 * The Compose browse screen, shown for [Destination.MyBoard]: a hub of entries (continue
 * watching, then each [BoardSection]) beside the chosen entry's content.
 */
@Composable
fun BrowseScreen(
    destination: Destination,
    focusRequester: FocusRequester,
    onOpenSideNav: () -> Unit,
    onOpenItem: (CatalogItem) -> Unit,
    focusSearchRequested: Boolean,
    refreshKey: Int,
    onRetryCatalog: () -> Unit,
    onOpenLogin: () -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // null stands for continue watching.
    var section by remember(destination) { mutableStateOf<BoardSection?>(null) }
    // Bumped by the UserLibrary listener and used only as a remember key, so the lists below are
    // read again after each library change.
    var libraryVersion by remember { mutableIntStateOf(0) }
    // With Unit as key, one listener is attached for the composable's lifetime. onDispose removes
    // that same lambda instance, so the listener does not outlive the screen.
    DisposableEffect(Unit) {
        val listener: () -> Unit = { libraryVersion++ }
        UserLibrary.addListener(listener)
        onDispose { UserLibrary.removeListener(listener) }
    }
    // Runs each time focusSearchRequested changes, but only a change to true moves focus.
    LaunchedEffect(focusSearchRequested) {
        if (!focusSearchRequested) return@LaunchedEffect
        // The short delay gives the hub time to be placed before focus is requested. runCatching
        // swallows a failing requestFocus, such as one on a requester not yet attached.
        delay(40)
        runCatching { focusRequester.requestFocus() }
    }
    // One requester per hub entry: index 0 is continue watching and ordinal + 1 is each
    // BoardSection, so N sections need N + 1 requesters.
    val hubRequesters = remember { List(BoardSection.entries.size + 1) { FocusRequester() } }
    // Maps the current section to the same index the hub entries use; for example, a section with
    // ordinal 2 focuses requester 3, and null focuses requester 0. The shelves get this as their
    // sidebar callback.
    val focusHub: () -> Unit = {
        val index = section?.let { it.ordinal + 1 } ?: 0
        runCatching { hubRequesters[index].requestFocus() }
    }

    Row(modifier.background(LumenColors.background).padding(start = 24.dp, top = 32.dp)) {
        Column(Modifier.width(200.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("My Board", color = LumenColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFamily)
            Spacer(Modifier.height(8.dp))
            // The continue entry carries both the screen's outer focusRequester, which the
            // focus-search effect uses, and its own hub requester.
            HubEntry(ContinueLabel, LumenDrawables.boardContinue, section == null, Modifier.focusRequester(focusRequester).focusRequester(hubRequesters[0])) {
                section = null
            }
            for (entry in BoardSection.entries) {
                // Each section entry is bound to requester ordinal + 1, the same index focusHub
                // computes.
                HubEntry(entry.hubLabel, entry.iconRes, section == entry, Modifier.focusRequester(hubRequesters[entry.ordinal + 1])) {
                    section = entry
                }
            }
        }
        Box(Modifier.fillMaxSize()) {
            // Read again whenever the library changes or the app asks for a refresh.
            val continueItems = remember(libraryVersion, refreshKey) { UserLibrary.continueWatching().map { it.item } }
            // Duplicates by id are dropped so each title shows once, keeping its first occurrence.
            val historyItems = remember(libraryVersion, refreshKey) { UserLibrary.history().map { it.item }.distinctBy { it.id } }
            val searchItems = remember(libraryVersion, refreshKey) { UserLibrary.recentSearches() }
            // Binding section to current lets the branches use it as a non-null BoardSection.
            when (val current = section) {
                null -> {
                    // Holds the last focused card of the continue shelf so Remove knows which
                    // title to drop. It stays null until a card gets focus, and until then Remove
                    // does nothing.
                    var focused by remember { mutableStateOf<CatalogItem?>(null) }
                    BoardShelf(
                        rowId = "continue_watching",
                        title = ContinueLabel,
                        items = continueItems,
                        emptyHint = "Nothing to continue yet",
                        contentActive = focusSearchRequested,
                        onFocusedItem = { focused = it },
                        onOpenItem = onOpenItem,
                        onOpenSidebar = focusHub,
                        clearLabel = "Remove",
                        onClear = {
                            focused?.let {
                                // Removal bumps libraryVersion through the listener, which
                                // re-reads continueItems here, and the catalog's library pages are
                                // refreshed as well.
                                UserLibrary.removeContinue(it.id)
                                CatalogRepository.refreshLibraryPages()
                            }
                        },
                    )
                }
                // Clear here empties the whole history, unlike Remove on continue watching, which
                // drops only the focused title.
                BoardSection.History -> BoardShelf(
                    rowId = "board_history",
                    title = current.title,
                    items = historyItems,
                    emptyHint = current.emptyHint,
                    contentActive = focusSearchRequested,
                    onOpenItem = onOpenItem,
                    onOpenSidebar = focusHub,
                    clearLabel = "Clear",
                    onClear = { UserLibrary.clearHistory() },
                )
                // Clear empties the whole list of recent searches.
                BoardSection.RecentSearch -> BoardShelf(
                    rowId = "board_search_history",
                    title = current.title,
                    items = searchItems,
                    emptyHint = current.emptyHint,
                    contentActive = focusSearchRequested,
                    onOpenItem = onOpenItem,
                    onOpenSidebar = focusHub,
                    clearLabel = "Clear",
                    onClear = { UserLibrary.clearSearchHistory() },
                )
                // The profile menu only receives the login and sign-out callbacks and gets no
                // callback to send focus back to the hub.
                BoardSection.Profile -> UserMenuScreen(onOpenLogin, onSignOut)
                // Back from AniLab first resets the section and then calls focusHub. Because
                // focusHub reads section after the write, it targets requester 0.
                BoardSection.AniLab -> AniLabLandingScreen(
                    contentActive = focusSearchRequested,
                    onBack = { section = null; focusHub() },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

/**
 * An empty list shows only the hint text, so the shelf and its clear action appear only when there
 * is at least one item.
 */
@Composable
private fun BoardShelf(
    rowId: String,
    title: String,
    items: List<CatalogItem>,
    emptyHint: String,
    contentActive: Boolean,
    onOpenItem: (CatalogItem) -> Unit,
    onOpenSidebar: () -> Unit,
    clearLabel: String,
    onClear: () -> Unit,
    onFocusedItem: (CatalogItem) -> Unit = {},
) {
    if (items.isEmpty()) {
        Text(emptyHint, color = LumenColors.textMuted, fontSize = 16.sp, fontFamily = outfitFamily, modifier = Modifier.padding(24.dp))
        return
    }
    NativeHeroShelfLibrary(
        items = items,
        rowId = rowId,
        rowTitle = title,
        contentActive = contentActive,
        onFocusedItem = onFocusedItem,
        onOpenItem = onOpenItem,
        onOpenSidebar = onOpenSidebar,
        clearActionLabel = clearLabel,
        onClearAction = onClear,
    )
}

/**
 * A hub row: a clickable TV surface that is raised when selected, lime with on-lime content when
 * focused, and transparent otherwise.
 */
@Composable
private fun HubEntry(label: String, iconRes: Int, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(44.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) LumenColors.surfaceRaised else Color.Transparent,
            contentColor = LumenColors.textPrimary,
            focusedContainerColor = LumenColors.lime,
            focusedContentColor = LumenColors.onLime,
        ),
    ) {
        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the label beside it names the entry.
            Image(painterResource(iconRes), null, Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Text(label, fontSize = 14.sp, fontFamily = outfitFamily)
        }
    }
}
