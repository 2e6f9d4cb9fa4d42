/*
 * Runs the whole TV app's top-level navigation as one composable, keeping every navigation fact
 * (back stack, current destination, search mode, side nav, selected item, playback request, login
 * overlay) in remembered Compose state and choosing from it which screens are stacked inside one
 * Box. Two gates come first: a pending update replaces everything, and until the user has entered
 * the app only the full-screen auth gate is shown. Past them, a browse layer, search, detail, side
 * nav, player and the optional login overlay are drawn in that order, so each later one sits on
 * top. Library changes and returns from detail or the player refresh the catalog and bump
 * refreshKey so browse pages reload. The helpers at the end pop the back stack and reset
 * everything to a fresh Home.
 */
package tv.lumen.browse

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import tv.lumen.browse.core.DeviceCompat
import tv.lumen.browse.data.AuthStore
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.Destination
import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.ui.auth.AuthGate
import tv.lumen.browse.ui.browse.BrowseScreen
import tv.lumen.browse.ui.browse.leanback.BrowseActions
import tv.lumen.browse.ui.browse.leanback.BrowseFragmentHost
import tv.lumen.browse.ui.components.SideNavOverlay
import tv.lumen.browse.ui.detail.DetailScreen
import tv.lumen.browse.ui.player.PlayerScreen
import tv.lumen.browse.ui.profile.UserAvatars
import tv.lumen.browse.ui.search.SearchScreen
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.LumenDimens
import tv.lumen.browse.ui.theme.LumenTheme
import tv.lumen.browse.ui.update.UpdateGate

/**
 * Destinations that may use the fragment-based browse host (see useFragmentBrowse); any
 * destination not listed, such as MyBoard, always goes through BrowseScreen.
 */
private val KeepAliveDestinations = listOf(
    Destination.Home,
    Destination.Movies,
    Destination.TvSeries,
    Destination.MyList,
    Destination.Genres,
)

/**
 * onSplashDismiss is handed to awaitSplash once, from a LaunchedEffect keyed on Unit; the default
 * does nothing.
 */
@Composable
fun LumenApp(onSplashDismiss: () -> Unit = {}) {
    LumenTheme {
        val context = LocalContext.current
        // Keyed on Unit, so this runs once while LumenApp stays composed: the user library is
        // initialised and image URL resolution warmed before the screens need them.
        LaunchedEffect(Unit) {
            UserLibrary.init(context)
            LumenApplication.from(context).imageUrlResolver.warmAll()
        }
        var authPrompted by remember { mutableStateOf(false) }
        // Seeded from AuthStore only on first composition; after that only the gate callbacks
        // change it, to true on entering the app and to false on sign-out.
        var hasEnteredApp by remember { mutableStateOf(AuthStore.hasEnteredApp()) }
        // showLoginGate is the dismissable login overlay drawn over the running app, while
        // authGateOpen only tells the full-screen gate to start at sign-in, which sign-out sets.
        var showLoginGate by remember { mutableStateOf(false) }
        var authGateOpen by remember { mutableStateOf(false) }
        // Home is always the bottom entry: popDestination never drops the last one, and every
        // reset writes listOf(Home). currentDestination is kept equal to the top of this list by
        // every push, pop and reset.
        var backStack by remember { mutableStateOf(listOf(Destination.Home)) }
        var currentDestination by remember { mutableStateOf(Destination.Home) }
        var searchMode by remember { mutableStateOf(false) }
        var sideNavOpen by remember { mutableStateOf(false) }
        var allGenresVisible by remember { mutableStateOf(false) }
        var selectedItem by remember { mutableStateOf<CatalogItem?>(null) }
        var playbackRequest by remember { mutableStateOf<PlaybackRequest?>(null) }
        // Only changes to this counter matter; it is passed as libraryEpoch or refreshKey so
        // browse content reloads after each increment.
        var refreshKey by remember { mutableIntStateOf(0) }
        // An uptime in the future until which openItem ignores clicks; it is set 120 ms ahead
        // whenever the side nav closes, a destination is chosen or the overlay layers change.
        var lastNavigationUptimeMs by remember { mutableLongStateOf(0L) }
        val contentFocusRequester = remember { FocusRequester() }
        val sideNavFocusRequester = remember { FocusRequester() }
        val searchFocusRequester = remember { FocusRequester() }
        val detailFocusRequester = remember { FocusRequester() }

        val updateInfo by LumenApplication.from(context).pendingUpdate.collectAsState()

        // Library changes are debounced before the catalog pages are refreshed.
        DisposableEffect(Unit) {
            // A mutable box shared by the listener and the disposal object, so both see whichever
            // refresh runnable was posted last.
            val refreshPending = Ref.ObjectRef<Runnable?>()
            val handler = Handler(Looper.getMainLooper())
            // Each library change cancels a still-pending refresh and posts a new one 200 ms out.
            // Changes at 0, 50 and 150 ms give one refresh at 350 ms.
            val listener: () -> Unit = {
                refreshPending.element?.let { handler.removeCallbacks(it) }
                val pending = Runnable {
                    // Posted on the main looper, so the state write happens on the main thread;
                    // the repository is refreshed before refreshKey is bumped, so readers reload
                    // against the new pages.
                    CatalogRepository.refreshLibraryPages()
                    refreshKey += 1
                }
                refreshPending.element = pending
                handler.postDelayed(pending, 200)
            }
            UserLibrary.addListener(listener)
            // Returned as the effect's disposal result and given the pending box, listener and
            // handler.
            UserLibraryListenerDisposable(refreshPending, listener, handler)
        }
        LaunchedEffect(Unit) {
            awaitSplash(onSplashDismiss)
        }
        // A pending update blocks the app: returning from LumenTheme skips all later composition,
        // including the effects below, for as long as updateInfo is non-null.
        if (updateInfo != null) {
            UpdateGate(info = updateInfo!!)
            return@LumenTheme
        }
        // Until the app is entered only AuthGate shows; on entry, every overlay and the back stack
        // are reset so the first screen is a fresh Home rather than state left from before
        // sign-out.
        if (!hasEnteredApp) {
            AuthGate(
                onEnterApp = {
                    authGateOpen = false
                    hasEnteredApp = true
                    goHomeFresh(
                        selectedItem = { selectedItem = null },
                        searchMode = { searchMode = false },
                        sideNavOpen = { sideNavOpen = false },
                        playbackRequest = { playbackRequest = null },
                        showLoginGate = { showLoginGate = false },
                        backStack = { backStack = listOf(Destination.Home) },
                        currentDestination = { currentDestination = Destination.Home },
                        refreshKey = { refreshKey += 1 },
                    )
                },
                startAtSignIn = authGateOpen,
            )
            return@LumenTheme
        }
        // When search opens with no item selected, focus is requested at 0, 80 and 260 ms so the
        // first key gets it once the search screen attaches. requestFocus throws while its
        // requester is unattached, and runCatching drops that.
        LaunchedEffect(searchMode) {
            if (!searchMode || selectedItem != null) return@LaunchedEffect
            runCatching { searchFocusRequester.requestFocus() }
            delay(80)
            runCatching { searchFocusRequester.requestFocus() }
            delay(180)
            runCatching { searchFocusRequester.requestFocus() }
        }
        // Moves focus into detail when a different item is selected, or when the side nav or
        // player closes while detail is showing.
        LaunchedEffect(selectedItem?.id, sideNavOpen, playbackRequest) {
            if (selectedItem == null || playbackRequest != null || sideNavOpen) {
                return@LaunchedEffect
            }
            runCatching { detailFocusRequester.requestFocus() }
        }
        // Once the side nav and player are both closed, a 120 ms click guard is set. For example,
        // a change at uptime 10,000 sets 10,120, so an openItem call at 10,050 is dropped.
        LaunchedEffect(sideNavOpen, selectedItem?.id, playbackRequest) {
            if (sideNavOpen || playbackRequest != null) return@LaunchedEffect
            lastNavigationUptimeMs = SystemClock.uptimeMillis() + 120L
            if (selectedItem != null && !searchMode) {
                runCatching { detailFocusRequester.requestFocus() }
            }
        }
        // Browse and search may take focus only when no side nav, detail or player is over them;
        // the flag is written from an effect, after composition rather than during it.
        var appContentCanFocus by remember { mutableStateOf(true) }
        LaunchedEffect(sideNavOpen, selectedItem?.id, playbackRequest) {
            appContentCanFocus = !sideNavOpen && selectedItem == null && playbackRequest == null
        }
        // System back pops the back stack only when no overlay or search is active and there is
        // something to pop; in every other case it is left to the key handler below or to the
        // child screens.
        BackHandler(
            enabled = playbackRequest == null &&
                !sideNavOpen &&
                selectedItem == null &&
                !searchMode &&
                backStack.size > 1,
        ) {
            popDestination(backStack, { backStack = it }) { currentDestination = it }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LumenColors.background)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Back or Escape on key-down closes search only when search is the top layer;
                    // returning true consumes the event, while false lets detail, the player or
                    // browse handle it.
                    val isBack = event.key == Key.Back || event.key == Key.Escape
                    if (!isBack) return@onPreviewKeyEvent false
                    if (playbackRequest != null || selectedItem != null || !searchMode) {
                        return@onPreviewKeyEvent false
                    }
                    searchMode = false
                    true
                },
        ) {
            // While detail or the player shows, the side nav overlay is not composed.
            val detailOrPlayerVisible = selectedItem != null || playbackRequest != null
            // The side nav stays closed on the board screen and while all genres are shown.
            val sideNavLocked = currentDestination == Destination.MyBoard || allGenresVisible
            // Remembered per lock state, so children get a stable lambda; the lock is still
            // checked when it runs.
            val onOpenSideNav = remember(sideNavLocked) {
                {
                    if (!sideNavLocked) {
                        sideNavOpen = true
                    }
                }
            }
            // Installs a callback on BrowseActions once: opening the all-genres view force-closes
            // the side nav, and through sideNavLocked also removes it.
            DisposableEffect(Unit) {
                BrowseActions.onAllGenresVisibilityChanged = { visible ->
                    allGenresVisible = visible
                    if (visible) {
                        sideNavOpen = false
                    }
                }
                GenresVisibilityDisposable()
            }
            // Ignores item clicks that arrive right after a navigation change.
            val openItem = { item: CatalogItem ->
                if (SystemClock.uptimeMillis() >= lastNavigationUptimeMs) {
                    sideNavOpen = false
                    selectedItem = item
                }
            }
            // Clears detail, search and all-genres, then pushes only if the destination differs.
            // [Home, Movies] with Movies chosen stays as is; choosing TvSeries gives [Home,
            // Movies, TvSeries]. Revisiting an earlier destination pushes it again.
            val goToDestination = {
                destination: Destination ->
                selectedItem = null
                searchMode = false
                allGenresVisible = false
                if (destination != currentDestination) {
                    backStack = backStack + destination
                    currentDestination = destination
                }
            }

            Row(modifier = Modifier.fillMaxSize()) {
                // Reserves the rail's width so content starts to the right of the side nav, which
                // is drawn later as an overlay.
                Spacer(modifier = Modifier.width(LumenDimens.railWidth))
                Box(modifier = Modifier.fillMaxSize()) {
                    // The device preference is read once and remembered while this Box stays
                    // composed.
                    val useNativeBrowse = remember { DeviceCompat.preferNativeBrowse(context.applicationContext) }
                    val useFragmentBrowse = KeepAliveDestinations.contains(currentDestination) && useNativeBrowse
                    if (useFragmentBrowse) {
                        // The fragment host stays composed for keep-alive destinations and is only
                        // hidden, whereas BrowseScreen is removed entirely during search or
                        // playback.
                        val dashboardVisible = !searchMode &&
                            selectedItem == null &&
                            playbackRequest == null
                        BrowseFragmentHost(
                            destination = currentDestination,
                            visible = dashboardVisible,
                            contentActive = !searchMode && appContentCanFocus && !showLoginGate && playbackRequest == null,
                            libraryEpoch = refreshKey,
                            onOpenSidebar = onOpenSideNav,
                            onOpenItem = openItem,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        if (!searchMode && playbackRequest == null) {
                            BrowseScreen(
                                destination = currentDestination,
                                focusRequester = contentFocusRequester,
                                onOpenSideNav = onOpenSideNav,
                                onOpenItem = openItem,
                                focusSearchRequested = appContentCanFocus && !showLoginGate,
                                refreshKey = refreshKey,
                                onRetryCatalog = { backStack = listOf(Destination.Home); currentDestination = Destination.Home; refreshKey += 1 },
                                onOpenLogin = { showLoginGate = true },
                                onSignOut = {
                                    authGateOpen = true
                                    hasEnteredApp = false
                                    goHomeFresh(
                                        selectedItem = { selectedItem = null },
                                        searchMode = { searchMode = false },
                                        sideNavOpen = { sideNavOpen = false },
                                        playbackRequest = { playbackRequest = null },
                                        showLoginGate = { showLoginGate = false },
                                        backStack = { backStack = listOf(Destination.Home) },
                                        currentDestination = { currentDestination = Destination.Home },
                                        refreshKey = { refreshKey += 1 },
                                    )
                                },
                                modifier = Modifier
                                    .fillMaxSize()
                                    .focusProperties {
                                        // Only turns focus off: canFocus = true here would make every focus target inside
                                        // focusable, a text field's AndroidView too, which then keeps the focus from its EditText.
                                        if (!appContentCanFocus || showLoginGate) canFocus = false
                                    },
                            )
                        }
                    }
                    // Search is drawn over the browse layer. Its close action first clears a
                    // selected item if there is one, and leaves search only when none is selected.
                    if (searchMode && playbackRequest == null) {
                        SearchScreen(
                            onClose = {
                                if (selectedItem != null) {
                                    selectedItem = null
                                } else {
                                    searchMode = false
                                }
                            },
                            onOpenSidebar = onOpenSideNav,
                            onOpenItem = openItem,
                            firstKeyRequester = searchFocusRequester,
                            contentActive = appContentCanFocus,
                            modifier = Modifier
                                .fillMaxSize()
                                .focusProperties { canFocus = appContentCanFocus },
                        )
                    }
                    // The avatar shows only on Home, Movies and TvSeries, when logged in and
                    // nothing overlays the browse layer.
                    if (AuthStore.isLoggedIn() && !searchMode && selectedItem == null && playbackRequest == null && !showLoginGate &&
                        currentDestination in setOf(Destination.Home, Destination.Movies, Destination.TvSeries)
                    ) {
                        TopRightProfileAvatar(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(end = 20.dp, top = 16.dp),
                        )
                    }
                }
            }
            // Detail hides during playback but selectedItem is kept, so ending playback returns to
            // the same detail screen.
            val detailHostVisible = selectedItem != null && playbackRequest == null
            if (detailHostVisible) {
                // Leaving detail, like leaving the player, refreshes library pages and bumps
                // refreshKey so browse shows library changes made there.
                DetailScreen(
                    item = selectedItem!!,
                    onBack = { selectedItem = null; CatalogRepository.refreshLibraryPages(); refreshKey += 1 },
                    onOpenSideNav = onOpenSideNav,
                    onPlay = { playbackRequest = it },
                    focusRequester = detailFocusRequester,
                    modifier = Modifier
                        .fillMaxSize()
                        .focusProperties { canFocus = !sideNavOpen },
                    true,
                    false,
                )
            }

            // Not composed while detail or the player shows, or while locked on MyBoard or
            // all-genres.
            if (!detailOrPlayerVisible && !sideNavLocked) {
                SideNavOverlay(
                    selected = if (searchMode) Destination.Search else currentDestination,
                    expanded = sideNavOpen,
                    onExpandedChange = { expanded ->
                        val wasOpen = sideNavOpen
                        if (!expanded) {
                            // Closing starts the 120 ms click guard; onSidebarClosed fires only on
                            // an actual open-to-closed change, not on repeated closes.
                            lastNavigationUptimeMs = SystemClock.uptimeMillis() + 120L
                        }
                        sideNavOpen = expanded
                        if (wasOpen && !expanded) {
                            BrowseActions.onSidebarClosed?.invoke()
                        }
                    },
                    onDestinationSelected = { dest ->
                        selectedItem = null
                        lastNavigationUptimeMs = SystemClock.uptimeMillis() + 120L
                        BrowseActions.dismissOverlays?.invoke()
                        if (dest == Destination.Search) {
                            // Search is a mode over the current destination, not a back stack
                            // entry, so the rail marks Search as selected while it is on.
                            searchMode = true
                        } else {
                            goToDestination(dest)
                        }
                        sideNavOpen = false
                    },
                    railFocusRequester = sideNavFocusRequester,
                    modifier = Modifier.focusProperties {
                        // The rail cannot take focus during playback or while the login overlay is
                        // up.
                        canFocus = playbackRequest == null && !showLoginGate
                    },
                )
            }
            // The player is drawn after detail and the side nav, so it covers them; onSwitchStream
            // replaces the request in place without leaving the player.
            playbackRequest?.let { request ->
                PlayerScreen(
                    request = request,
                    onBack = { playbackRequest = null; CatalogRepository.refreshLibraryPages(); refreshKey += 1 },
                    onSwitchStream = { playbackRequest = it },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The login overlay is the last child and so the topmost layer; a successful sign-in
            // resets to a fresh Home, while dismissing only hides it.
            if (showLoginGate) {
                AuthGate(
                    onEnterApp = {
                        showLoginGate = false
                        goHomeFresh(
                            selectedItem = { selectedItem = null },
                            searchMode = { searchMode = false },
                            sideNavOpen = { sideNavOpen = false },
                            playbackRequest = { playbackRequest = null },
                            showLoginGate = { showLoginGate = false },
                            backStack = { backStack = listOf(Destination.Home) },
                            currentDestination = { currentDestination = Destination.Home },
                            refreshKey = { refreshKey += 1 },
                        )
                    },
                    modifier = Modifier.fillMaxSize(),
                    allowDismiss = true,
                    onDismiss = { showLoginGate = false },
                )
            }
        }
    }
}

@Composable
private fun TopRightProfileAvatar(
    modifier: Modifier = Modifier,
) {
    // Clamps the stored index into the list's range; with 5 avatars, index 7 becomes 4. With an
    // empty list the range is 0..0, getOrNull returns null and the fallback drawable is used.
    val avatarIndex = AuthStore.avatarIndex().coerceIn(0, (UserAvatars.list.size - 1).coerceAtLeast(0))
    val avatarRes = UserAvatars.list.getOrNull(avatarIndex) ?: R.drawable.avatar_miles
    Box(
        modifier = modifier
            .size(38.dp)
            .aspectRatio(1f)
            .border(1.5.dp, Color.White, CircleShape)
            .clip(CircleShape),
    ) {
        Image(
            painter = painterResource(avatarRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Does nothing and returns false when only one entry is left; otherwise drops the top and makes
 * the new top current, so [Home, Movies, TvSeries] becomes [Home, Movies] with Movies current.
 */
private fun popDestination(
    backStack: List<Destination>,
    setBackStack: (List<Destination>) -> Unit,
    setCurrent: (Destination) -> Unit,
): Boolean {
    if (backStack.size <= 1) return false
    backStack.dropLast(1).also {
        setBackStack(it)
        setCurrent(it.last())
    }
    return true
}

// Clears detail, search, side nav, player and login overlays and returns to a fresh Home.
private fun goHomeFresh(
    selectedItem: () -> Unit,
    searchMode: () -> Unit,
    sideNavOpen: () -> Unit,
    playbackRequest: () -> Unit,
    showLoginGate: () -> Unit,
    backStack: () -> Unit,
    currentDestination: () -> Unit,
    refreshKey: () -> Unit,
) {
    // Each parameter is a setter lambda over the caller's state; all state is cleared first, then
    // the repository is refreshed, then refreshKey is bumped so the reload sees the refreshed
    // pages.
    selectedItem()
    searchMode()
    sideNavOpen()
    playbackRequest()
    showLoginGate()
    backStack()
    currentDestination()
    CatalogRepository.refreshLibraryPages()
    refreshKey()
}
