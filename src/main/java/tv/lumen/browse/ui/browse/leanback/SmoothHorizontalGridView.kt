package tv.lumen.browse.ui.browse.leanback

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.leanback.widget.HorizontalGridView

/**
 * HorizontalGridView that returns focus to the selected card on re-entry and, when custom
 * drawing order is enabled, draws the enlarged (or focused) card last so it sits above its neighbors.
 */
open class SmoothHorizontalGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : HorizontalGridView(context, attrs, defStyleAttr) {

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Return focus to the selected card when it is attached and focusable; otherwise fall
        // back to the leanback traversal.
        val position = selectedPosition
        // A negative position means nothing is selected.
        if (position >= 0) {
            // Null when the selected card is not currently attached, e.g. scrolled out of the
            // laid-out window.
            val holder = findViewHolderForAdapterPosition(position)
            if (holder != null && holder.itemView.isFocusable && holder.itemView.requestFocus()) {
                return true
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    override fun getChildDrawingOrder(childCount: Int, drawIndex: Int): Int {
        if (!isChildrenDrawingOrderEnabled) {
            return super.getChildDrawingOrder(childCount, drawIndex)
        }

        var focusedIndex = -1
        // Above 1.001 so cards at resting scale 1 and float noise never count as enlarged.
        var largestScale = 1.001f
        for (index in 0 until childCount) {
            val scale = getChildAt(index).scaleX
            if (scale > largestScale) {
                focusedIndex = index
                largestScale = scale
            }
        }
        // With no enlarged child, the focused child is drawn last instead.
        if (focusedIndex < 0) {
            val focusedChild = focusedChild ?: return super.getChildDrawingOrder(childCount, drawIndex)
            focusedIndex = indexOfChild(focusedChild)
        }
        if (focusedIndex < 0) return super.getChildDrawingOrder(childCount, drawIndex)
        // The chosen child takes the last draw slot and later children shift down one. childCount
        // 4, focusedIndex 1: draw order 0, 2, 3, 1.
        if (drawIndex == childCount - 1) return focusedIndex
        return if (drawIndex >= focusedIndex) drawIndex + 1 else drawIndex
    }
}
