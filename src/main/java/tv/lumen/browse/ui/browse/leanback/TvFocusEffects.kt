package tv.lumen.browse.ui.browse.leanback

import android.view.View
import android.widget.ImageView

internal object TvFocusEffects {
    const val POSTER_FOCUS_SCALE = 1f
    private const val CHIP_FOCUS_Z_DP = 26f

    /**
     * Resets the poster card to its resting state regardless of focus: no elevation,
     * no scale and no vertical offset.
     */
    fun onPosterFocusChanged(itemView: View, image: ImageView, hasFocus: Boolean) {
        itemView.translationZ = 0f
        itemView.scaleX = 1f
        itemView.scaleY = 1f
        itemView.translationY = 0f
    }

    fun onChipFocusChanged(itemView: View, hasFocus: Boolean) {
        val density = itemView.resources.displayMetrics.density
        // Focused chips rise 26dp (52px at density 2); losing focus drops them back to 0.
        itemView.translationZ = if (hasFocus) density * CHIP_FOCUS_Z_DP else 0f
    }
}
