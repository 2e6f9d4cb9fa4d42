/*
 * Works out how many genre chip columns fit across the screen.
 */
@file:JvmName("AllGenresChipAdapterKt")

package tv.lumen.browse.ui.browse.leanback

import android.content.Context
import tv.lumen.browse.R

/**
 * Example: width 1920, start 48, margin 48 at density 1, chip 200 plus gap 16 gives 1824 / 216 = 8
 * columns; there are never fewer than 4.
 */
fun allGenresSpanCount(context: Context): Int {
    val r = context.resources
    val chipWidth = r.getDimensionPixelSize(R.dimen.all_genre_grid_chip_width)
    val hGap = r.getDimensionPixelSize(R.dimen.all_genre_chip_gap_h)
    val colStart = r.getDimensionPixelSize(R.dimen.row_title_start)
    val rightMargin = (r.displayMetrics.density * 48).toInt()
    val colW = chipWidth + hGap
    val available = (r.displayMetrics.widthPixels - colStart - rightMargin).coerceAtLeast(colW)
    return (available / colW).coerceAtLeast(4)
}
