/*
 * Embeds the native Leanback browse tab fragments in a Compose layout through a
 * FragmentContainerView, with the current destination's fragment kept attached. The composable
 * stores its callbacks in the shared BrowseActions object. It creates the container view, and once
 * the view is posted it seeds a hidden Home fragment and sets fragmentsReady. Effects gated on
 * fragmentsReady then choose which tab fragment exists and is shown, restore focus when content
 * becomes active again, and reload the library when the epoch changes. When the host leaves
 * composition it removes every tab fragment, unless the manager has already saved state.
 */
package tv.lumen.browse.ui.browse.leanback

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import tv.lumen.browse.core.DeviceCompat
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.Destination

/**
 * Every lookup, removal and dismiss loop walks this list, so a destination not listed here never
 * gets a fragment from the sync effect.
 */
private val NativeTabs = listOf(
    Destination.Home,
    Destination.Movies,
    Destination.TvSeries,
    Destination.MyList,
    Destination.Genres,
)

/**
 * One tag per destination: the prefix followed by the destination's name, which is how all effects
 * find a tab's fragment.
 */
private fun fragmentTag(dest: Destination) = "browse_native_${dest.name}"

private fun FragmentTransaction.ensureBrowseFragment(
    fm: FragmentManager,
    containerId: Int,
    dest: Destination,
    hide: Boolean,
) {
    val tag = fragmentTag(dest)
    // Leaves an existing tagged fragment in place, so repeated seeding does not stack a duplicate
    // tab.
    if (fm.findFragmentByTag(tag) != null) return
    BrowseTabFragment.newInstance(dest).also { frag ->
        add(containerId, frag, tag)
        if (hide) hide(frag)
    }
}

/**
 * Native Leanback browse tabs in a FragmentContainerView (no nested Activity).
 *
 * Tab [androidx.fragment.app.Fragment]s — do not call [FragmentActivity.finish].
 * Use [BrowseActions] for sidebar and item navigation.
 */
@Composable
fun BrowseFragmentHost(
    destination: Destination,
    /** When false, hide native tabs. */
    visible: Boolean,
    /** When false, native tabs stay drawn but cannot take focus. */
    contentActive: Boolean = true,
    libraryEpoch: Int,
    onOpenSidebar: () -> Unit,
    onOpenItem: (CatalogItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Throws ClassCastException if the composition's context is not a FragmentActivity.
    val activity = context as FragmentActivity
    val fm = activity.supportFragmentManager
    // Remembered so the view's id and every transaction's container id stay the same across
    // recompositions.
    val containerId = remember { View.generateViewId() }
    var fragmentsReady by remember { mutableStateOf(false) }
    val lowRam = remember { DeviceCompat.isLowRam(activity.applicationContext) }

    // Re-registers when the lambdas or the destination change, because onSidebarClosed captures
    // the current destination.
    DisposableEffect(onOpenSidebar, onOpenItem, destination) {
        BrowseActions.openSidebar = onOpenSidebar
        BrowseActions.openItem = onOpenItem
        BrowseActions.onSidebarClosed = {
            val tab = fm.findFragmentByTag(fragmentTag(destination))
                as? BrowseTabFragment
            tab?.restoreFocusAfterSidebar()
        }
        BrowseActions.dismissOverlays = {
            for (dest in NativeTabs) {
                val tab = fm.findFragmentByTag(fragmentTag(dest))
                    as? BrowseTabFragment
                tab?.dismissOverlays()
            }
        }
        onDispose {
            // Clears only lambdas that are still this host's own, so it does not wipe ones another
            // registration has since set.
            if (BrowseActions.openSidebar == onOpenSidebar) {
                BrowseActions.openSidebar = null
            }
            if (BrowseActions.openItem == onOpenItem) {
                BrowseActions.openItem = null
            }
            BrowseActions.onSidebarClosed = null
            BrowseActions.dismissOverlays = null
        }
    }

    // The key never changes, so this runs its disposal only when the host leaves composition.
    DisposableEffect(containerId) {
        onDispose {
            if (!fm.isStateSaved) {
                val tx = fm.beginTransaction()
                for (dest in NativeTabs) {
                    val frag = fm.findFragmentByTag(fragmentTag(dest))
                    if (frag != null) {
                        tx.remove(frag)
                    }
                }
                tx.commitAllowingStateLoss()
            }
            // Reset so that a newly created container view seeds its fragments again.
            fragmentsReady = false
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            FragmentContainerView(ctx).apply {
                id = containerId
                clipChildren = false
                clipToPadding = false
                // Posted so the view is attached, which gives it a parent chain and lets commitNow
                // find the container by id.
                post {
                    var p = parent
                    // Turns off clipping on each ancestor so focused rows can draw past the host's
                    // bounds.
                    while (p is android.view.ViewGroup) {
                        p.clipChildren = false
                        p.clipToPadding = false
                        p = p.parent
                    }
                    if (fragmentsReady) return@post
                    val tx = fm.beginTransaction()
                    // Home starts hidden; the sync effect below then shows it or replaces it with
                    // the selected tab.
                    tx.ensureBrowseFragment(fm, containerId, Destination.Home, hide = true)
                    tx.commitNow()
                    fragmentsReady = true
                }
            }
        },
        update = { view ->
            view.visibility = if (visible) View.VISIBLE else View.GONE
            // Let focused rows draw outside the host's bounds.
            view.clipChildren = false
            view.clipToPadding = false
            (view.parent as? android.view.ViewGroup)?.apply {
                clipChildren = false
                clipToPadding = false
            }
            view.descendantFocusability = if (contentActive) {
                android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
            } else {
                android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            view.isFocusable = contentActive
            view.isFocusableInTouchMode = contentActive
        },
    )

    var wasContentActive by remember { mutableStateOf(contentActive) }
    LaunchedEffect(contentActive, destination, fragmentsReady) {
        if (!fragmentsReady) return@LaunchedEffect
        // True only on a false-to-true change, for example false then true, which restores focus;
        // a destination change while active does not.
        val returning = contentActive && !wasContentActive
        wasContentActive = contentActive
        if (returning) {
            val tab = fm.findFragmentByTag(fragmentTag(destination))
                as? BrowseTabFragment
            tab?.restoreFocusAfterSidebar()
        }
    }

    LaunchedEffect(fragmentsReady, destination, visible, lowRam) {
        if (!fragmentsReady) return@LaunchedEffect

        // Low-RAM devices: drop all tab fragments while hidden.
        if (lowRam && !visible) {
            val tx = fm.beginTransaction()
            for (dest in NativeTabs) {
                val frag = fm.findFragmentByTag(fragmentTag(dest))
                if (frag != null) {
                    tx.remove(frag)
                }
            }
            tx.commitNow()
            return@LaunchedEffect
        }

        val tx = fm.beginTransaction()
        for (dest in NativeTabs) {
            val tag = fragmentTag(dest)
            val frag = fm.findFragmentByTag(tag)
            // Tabs that are not selected are removed rather than hidden, so going from Home to
            // Movies drops Home and adds a fresh Movies fragment.
            if (dest == destination) {
                if (frag == null) {
                    tx.add(containerId, BrowseTabFragment.newInstance(dest), tag)
                } else {
                    tx.show(frag)
                }
            } else {
                if (frag != null) tx.remove(frag)
            }
        }
        // Committed synchronously so the tag lookups in the other effects see the result.
        tx.commitNow()
    }

    LaunchedEffect(libraryEpoch, destination, visible, fragmentsReady) {
        // An epoch of 0 skips the reload; any nonzero epoch also reloads when the destination or
        // visibility changes.
        if (!fragmentsReady || !visible || libraryEpoch == 0) return@LaunchedEffect
        val tab = fm.findFragmentByTag(fragmentTag(destination))
            as? BrowseTabFragment
        tab?.reloadLibrary()
    }
}
