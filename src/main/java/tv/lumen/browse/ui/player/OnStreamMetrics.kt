package tv.lumen.browse.ui.player

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Player panel geometry (episode vs movie insets, language column, list columns and the
 * subtitle panel width), scaled by [factor].
 */
class OnStreamMetrics(
    private val factor: Float,
    private val forEpisode: Boolean = false,
) {
    /**
     * Sizes are scaled by factor, so at factor 1 each value is used as-is.
     */
    fun dp(value: Int) = (value * factor).dp
    fun sp(value: Int) = (value * factor).sp

    /** Panel's left edge from the screen left. */
    val panelLeft get() = dp(if (forEpisode) 720 else 600)

    val languageColumnWidth get() = dp(380)
    val columnWidth get() = dp(260)
    val rowGap get() = dp(20)
    val listInsetStart get() = dp(if (forEpisode) 124 else 114)
    val listInsetEnd get() = dp(36)

    /**
     * Width at factor 1: 124+380+2×260+2×20+36 = 1100 dp for episodes, and 1090 dp for movies.
     */
    val panelSubtitle
        get() = (listInsetStart + languageColumnWidth + columnWidth * 2 + rowGap * 2) +
                listInsetEnd
}
