/*
 * Holds one nullable callback per hook, shared across the app; the last assignment wins, and
 * callers must check for null.
 */
package tv.lumen.browse.ui.browse.leanback

import tv.lumen.browse.data.CatalogItem

/**
 * Shared hooks for browse navigation and overlays.
 */
object BrowseActions {
    var openSidebar: (() -> Unit)? = null
    var openItem: ((CatalogItem) -> Unit)? = null
    var onAllGenresVisibilityChanged: ((Boolean) -> Unit)? = null
    var onSidebarClosed: (() -> Unit)? = null
    var dismissOverlays: (() -> Unit)? = null
}
