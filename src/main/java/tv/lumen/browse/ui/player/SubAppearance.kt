package tv.lumen.browse.ui.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import tv.lumen.browse.data.SubtitlePrefs

/**
 * How subtitle captions are presented (background dim + text colour / size / lift).
 * Converted to and from [SubtitlePrefs.Appearance] via the bridges below.
 */
data class SubAppearance(
    val bgOpacity: Float = 0.55f,
    val textColor: Color = Color.White,
    val textSp: Int = SubtitlePrefs.DefaultTextSp,
    val verticalOffsetDp: Int = SubtitlePrefs.DefaultVerticalOffsetDp,
) {
    /**
     * The colour is stored as a packed ARGB Int, and fromPrefs copies fields by position, so keep
     * both field orders matched.
     */
    fun toPrefs() = SubtitlePrefs.Appearance(bgOpacity, textColor.toArgb(), textSp, verticalOffsetDp)
    companion object {
        fun fromPrefs(p: SubtitlePrefs.Appearance) =
            SubAppearance(p.bgOpacity, p.textColor, p.textSp, p.verticalOffsetDp)
    }
}
