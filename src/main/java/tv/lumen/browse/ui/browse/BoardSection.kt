/*
 * Lists the board sections, each with a screen title, a hub label, an empty-state hint and a
 * drawable icon.
 */
package tv.lumen.browse.ui.browse

import androidx.annotation.DrawableRes
import tv.lumen.browse.ui.icons.LumenDrawables

/**
 * Declaration order sets each entry's ordinal and the order of values().
 */
enum class BoardSection(
    val title: String,
    val hubLabel: String,
    val emptyHint: String,
    @DrawableRes val iconRes: Int,
) {
    /**
     * In every entry the title and the hub label hold the same text.
     */
    History("History", "History", "Nothing in history yet", LumenDrawables.boardHistory),
    RecentSearch(
        title = "Search history",
        hubLabel = "Search history",
        emptyHint = "No recent searches yet",
        iconRes = LumenDrawables.boardSearchHistory,
    ),
    Profile("My profile", "My profile", "Profile coming soon", LumenDrawables.boardProfile),
    AniLab("AniLab", "AniLab", "", LumenDrawables.boardAniLab),
}
