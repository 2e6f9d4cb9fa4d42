package tv.lumen.browse.ui.browse.leanback

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView that throttles held D-pad repeats, drives focus itself while a key is held,
 * and draws the focused child above its neighbours.
 */
class DpadRecyclerView @JvmOverloads constructor(
    context: android.content.Context, attrs: android.util.AttributeSet? = null, defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    /** Uptime of the last handled D-pad key, used to throttle repeated key events. */
    private var lastRepeatMs = 0L

    /** Stop any in-flight scroll before processing the next DPAD key. */
    var stopScrollOnDpad: Boolean = false

    /** Horizontal rails only handle D-pad LEFT/RIGHT here; UP/DOWN go to the normal hierarchy. */
    var horizontalShelf: Boolean = false

    init {
        // Unclipped so scaled focused cards can draw beyond the list and its padding.
        clipChildren = false
        clipToPadding = false
        installFocusedChildOnTop()
    }

    /**
     * Ensure the focused shelf card is drawn above peek neighbours (scale overlap, e.g. hero rows).
     */
    private fun installFocusedChildOnTop() {
        isChildrenDrawingOrderEnabled = true
        setChildDrawingOrderCallback { childCount, drawIndex ->
            val focused = focusedChild
            if (focused == null) return@setChildDrawingOrderCallback drawIndex
            val focusedIndex = indexOfChild(focused)
            if (focusedIndex < 0) return@setChildDrawingOrderCallback drawIndex
            // The focused child is drawn last and later children shift up one slot. With 5
            // children and focus on 1, the draw order is 0, 2, 3, 4, 1.
            if (drawIndex == childCount - 1) return@setChildDrawingOrderCallback focusedIndex
            if (drawIndex >= focusedIndex) drawIndex + 1 else drawIndex
        }
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent?): Boolean {
        if (event == null || event.action != android.view.KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        val arrow = event.keyCode
        val verticalNav = arrow == android.view.KeyEvent.KEYCODE_DPAD_UP || arrow == android.view.KeyEvent.KEYCODE_DPAD_DOWN
        val horizontalNav = arrow == android.view.KeyEvent.KEYCODE_DPAD_LEFT || arrow == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
        if (horizontalShelf) {
            // Shelves hand UP/DOWN and other keys back before any stopScroll or throttling
            // happens.
            if (!horizontalNav) return super.dispatchKeyEvent(event)
        } else {
            if (!verticalNav && !horizontalNav) {
                // Pass OK/action keys to the normal view hierarchy.
                return super.dispatchKeyEvent(event)
            }
        }
        if (stopScrollOnDpad) stopScroll()
        if (event.repeatCount > 0) {
            // Coalesce held-key repeats: drop events arriving less than 40 ms (horizontal shelf)
            // or 48 ms apart.
            val now = android.os.SystemClock.uptimeMillis()
            val minGap = if (horizontalShelf) 40L else 48L
            // Dropped repeats are consumed so the default handling cannot move focus anyway.
            if (now - lastRepeatMs < minGap) return true
            lastRepeatMs = now
            // Manually drive focus to keep repeats moving.
            val current = findFocus()
            if (current != null) {
                val dir = when (arrow) {
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> android.view.View.FOCUS_DOWN
                    android.view.KeyEvent.KEYCODE_DPAD_UP -> android.view.View.FOCUS_UP
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> android.view.View.FOCUS_LEFT
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> android.view.View.FOCUS_RIGHT
                    else -> android.view.View.FOCUS_UP
                }
                val next = current.focusSearch(dir)
                if (next != null) {
                    next.requestFocus()
                }
                // Consumed even when focusSearch finds nothing, so a held repeat never reaches the
                // default handling.
                return true
            }
        } else {
            // A first press resets the clock, so the first repeat is measured from the press.
            lastRepeatMs = android.os.SystemClock.uptimeMillis()
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Lets the framework apply alpha without an offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean = false
}
