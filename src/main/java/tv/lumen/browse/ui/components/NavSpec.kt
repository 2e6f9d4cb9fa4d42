/*
 * Pairs a navigation destination with the drawable resource id of its icon.
 */
package tv.lumen.browse.ui.components

import tv.lumen.browse.data.Destination

internal data class NavSpec(
    val destination: Destination,
    val iconRes: Int,
)
