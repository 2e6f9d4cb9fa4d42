/*
 * Arranges its children vertically and lets its owner take D-pad up and down keys before any child
 * sees them. The onRowUp and onRowDown callbacks receive whether the event is an auto-repeat and
 * return true to consume it. Once a key-down is consumed, the matching key-up is consumed too, so
 * children never receive a lone release. Clipping is turned off so scaled cards can draw past the
 * layout's bounds.
 */
package tv.lumen.browse.ui.browse.leanback

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.LinearLayout

class ShelfFocusLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * A null callback or a false return lets the event dispatch to children as usual.
     */
    var onRowUp: ((isRepeat: Boolean) -> Boolean)? = null
    var onRowDown: ((isRepeat: Boolean) -> Boolean)? = null

    /**
     * These flags pair each consumed key-down with its key-up and are cleared when that release
     * arrives.
     */
    private var interceptedUp = false
    private var interceptedDown = false

    init {
        orientation = VERTICAL
        // Prevent the card "pop out" scale animation from being clipped
        clipChildren = false
        clipToPadding = false
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            // repeatCount is above zero for the events generated while a key is held down.
            val isRepeat = event.repeatCount > 0
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        interceptedUp = onRowUp?.invoke(isRepeat) == true
                        if (interceptedUp) return true
                    } else if (event.action == KeyEvent.ACTION_UP && interceptedUp) {
                        interceptedUp = false
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        interceptedDown = onRowDown?.invoke(isRepeat) == true
                        if (interceptedDown) return true
                    } else if (event.action == KeyEvent.ACTION_UP && interceptedDown) {
                        interceptedDown = false
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Returning false tells the framework it need not draw into an offscreen buffer when alpha is
     * applied.
     */
    override fun hasOverlappingRendering(): Boolean = false
}
