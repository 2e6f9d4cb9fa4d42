/*
 * A snapshot of a browse screen: its destination, a loading flag and the page.
 */
package tv.lumen.browse.ui.browse

import tv.lumen.browse.data.BrowsePage
import tv.lumen.browse.data.Destination

data class BrowsePageState(
    val destination: Destination = Destination.Home,
    val loading: Boolean = true,
    val page: BrowsePage = BrowsePage(),
)
