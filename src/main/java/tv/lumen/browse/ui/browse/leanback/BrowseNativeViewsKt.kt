/*
 * Holds RecyclerView helpers for TV rows and grids: left-edge checks, a horizontal manager that
 * lays out extra items, scrolling that brings a position into view, and poster column counts. The
 * scroll helpers post their work so it runs after pending layout, and scrollItemToCenter hands
 * grids to scrollGridItemVisible.
 */
@file:JvmName("BrowseNativeViewsKt")

package tv.lumen.browse.ui.browse.leanback

import android.content.Context
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import tv.lumen.browse.R

/**
 * In a grid, column 0 is the edge: with span 4, position 8 is true. In other layouts only position
 * 0 or below is the edge.
 */
fun RecyclerView.isLeftEdgePosition(position: Int): Boolean {
    val lm = layoutManager
    return if (lm is GridLayoutManager) {
        position % lm.spanCount == 0
    } else {
        position <= 0
    }
}

fun extraSpaceHorizontalLayoutManager(
    context: Context,
): LinearLayoutManager =
    object : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
        override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
            // Lay out at least one screen width of extra items on each side.
            val window = width.coerceAtLeast(context.resources.displayMetrics.widthPixels)
            extraLayoutSpace[0] = window
            extraLayoutSpace[1] = window
        }
    }

fun RecyclerView.scrollItemToCenter(position: Int, instant: Boolean = false) {
    when (val lm = layoutManager) {
        is GridLayoutManager -> scrollGridItemVisible(position, instant)
        is LinearLayoutManager -> post {
            if (position <= 0) {
                stopScroll()
                // Snap the first item to the row start instead of measuring.
                lm.scrollToPositionWithOffset(0, 0)
                return@post
            }
            val viewLeft = lm.findViewByPosition(position)
            if (viewLeft != null) {
                val edgeMax = 12f * resources.displayMetrics.density
                val leftBound = paddingStart + edgeMax.toInt()
                // Example: with a row width of 1000 and an item width of 200, rightBound is 600,
                // so an item whose right edge is at 700 scrolls by 100. At density 2, leftBound is
                // paddingStart + 24, so an item at left 10 with no padding scrolls by -14.
                val rightBound = width / 2 + viewLeft.width / 2
                val dx = when {
                    viewLeft.left < leftBound -> viewLeft.left - leftBound
                    viewLeft.right > rightBound -> viewLeft.right - rightBound
                    else -> 0
                }
                // Offsets of 2 px or less are ignored, so focus moves do not cause jitter.
                if (abs(dx) > 2) {
                    if (instant) {
                        stopScroll()
                        scrollBy(dx, 0)
                    } else {
                        smoothScrollBy(
                            dx,
                            0,
                            LinearInterpolator(),
                            HORIZONTAL_ROW_SCROLL_MS,
                        )
                    }
                }
            } else {
                // When the item is not laid out, its width is guessed at 106 dp. With a row width
                // of 1000, no padding and a width of 212, the inset is 394.
                stopScroll()
                val itemWidth = findViewHolderForAdapterPosition(position)?.itemView?.width
                    ?.takeIf { it > 0 }
                    ?: (106f * resources.displayMetrics.density).toInt()
                val inset = (width - paddingStart - paddingEnd - itemWidth) / 2
                lm.scrollToPositionWithOffset(position, inset.coerceAtLeast(0))
            }
        }
    }
}

// Duration of animated horizontal row scrolls.
private const val HORIZONTAL_ROW_SCROLL_MS = 100

fun RecyclerView.scrollGridItemVisible(position: Int, instant: Boolean = false) {
    val lm = layoutManager as? GridLayoutManager ?: return
    post {
        val view = lm.findViewByPosition(position)
        if (view != null) {
            // Example: a height of 800 with no padding gives targetY 400; a view with top 600 and
            // height 100 has its center at 650, so dy is 250.
            val visibleHeight = height - paddingTop - paddingBottom
            val targetY = paddingTop + visibleHeight / 2
            val viewCenterY = view.top + view.height / 2
            val dy = viewCenterY - targetY
            // Gaps of 4 px or less are left alone.
            if (abs(dy) > 4) {
                if (instant) {
                    scrollBy(0, dy)
                } else {
                    smoothScrollBy(0, dy)
                }
            }
        } else {
            // An item that is not on screen is only brought to the top; a later call can then
            // center it.
            lm.scrollToPositionWithOffset(position, 0)
        }
    }
}

/**
 * Works like allGenresSpanCount, but measures from shelf_focus_inset and can return as few as 1
 * column.
 */
fun posterGridSpanCount(context: Context): Int {
    val r = context.resources
    val posterW = r.getDimensionPixelSize(R.dimen.poster_width)
    val gap = r.getDimensionPixelSize(R.dimen.poster_gap)
    val colStart = r.getDimensionPixelSize(R.dimen.shelf_focus_inset)
    val rightMargin = (r.displayMetrics.density * 48).toInt()
    val colW = posterW + gap
    val available = (r.displayMetrics.widthPixels - colStart - rightMargin).coerceAtLeast(colW)
    return (available / colW).coerceAtLeast(1)
}
