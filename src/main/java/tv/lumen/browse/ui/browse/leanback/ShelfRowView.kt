package tv.lumen.browse.ui.browse.leanback

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import tv.lumen.browse.R

/**
 * One shelf: section title + horizontal card grid. This is a single itemView of the section-level RecyclerView;
 * its inner HorizontalGridView is itself a RecyclerView, so cards inside it are a nested tree (RV -> RV -> item).
 */
class ShelfRowView(context: Context, popupFocus: Boolean = false) : LinearLayout(context) {
    val titleView: TextView
    val gridView: SmoothHorizontalGridView

    init {
        orientation = VERTICAL
        // The row and its grid do not clip, so a card drawn past the grid's bounds stays visible
        // over the title and neighboring shelves.
        clipChildren = false
        clipToPadding = false
        // Focusable=false so D-pad focus goes to the cards instead of stopping on the row itself.
        isFocusable = false
        // RecyclerView.LayoutParams because this view is an itemView of the section-level
        // RecyclerView.
        layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        val r = context.resources

        // Outfit bold, -0.03em tracking, primary text color, 20sp.
        titleView = TextView(context).apply {
            setTextColor(context.getColor(R.color.lumen_text_primary))
            textSize = 20f
            letterSpacing = -0.03f
            // Falls back to the default typeface if the font resource cannot be loaded.
            typeface = ResourcesCompat.getFont(context, R.font.outfit_bold) ?: Typeface.DEFAULT
            setPaddingRelative(
                r.getDimensionPixelSize(R.dimen.row_title_start),
                0,
                0,
                r.getDimensionPixelSize(R.dimen.row_title_to_cards),
            )
            // The shelf title is visible but not exposed as a separate accessibility node.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            // Plain shelves lift the title 3dp (-6px at density 2); popup-focus shelves leave it
            // in place.
            translationY = if (popupFocus) 0f else -3f * resources.displayMetrics.density
        }

        // The grid starts further left by gridStartInset (see the negative start margin below)
        // and pads its cards back in by that inset plus the content margin.
        val contentMargin = r.getDimensionPixelSize(R.dimen.shelf_focus_inset)
        // 4.5 × 16dp = 72dp, e.g. 144px at density 2, truncated toward zero by toInt().
        val gridStartInset = (4.5f * 16f * r.displayMetrics.density).toInt()
        val gridPadding = (3f * r.displayMetrics.density).toInt()
        // Poster height plus the top and bottom padding, e.g. poster + 12px at density 2 (3dp =
        // 6px each side).
        val gridHeight = r.getDimensionPixelSize(R.dimen.poster_height) + gridPadding * 2
        gridView = SmoothHorizontalGridView(context).apply {
            // No item animations and a fixed size, so row updates don't re-animate or re-measure cards.
            setItemAnimator(null)
            setHasFixedSize(true)
            // In popup-focus shelves the focused card may overflow the grid instead of being
            // clipped; plain shelves clip their children.
            clipChildren = !popupFocus
            clipToPadding = false
            if (popupFocus) {
                horizontalSpacing = (5f * r.displayMetrics.density).toInt()
                // Lets SmoothHorizontalGridView draw the enlarged or focused card after its
                // neighbors.
                isChildrenDrawingOrderEnabled = true
            }
            // In popup-focus shelves the end padding leaves room for the enlarged end card.
            setPaddingRelative(
                gridStartInset + contentMargin,
                gridPadding,
                if (popupFocus) (8f * r.displayMetrics.density).toInt() else 0,
                gridPadding,
            )
        }

        val density = context.resources.displayMetrics.density
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = (3f * density).toInt()
        })
        addView(gridView, LayoutParams(LayoutParams.MATCH_PARENT, gridHeight).apply {
            // Negative start margin pulls the grid left by gridStartInset; its start padding puts the
            // cards back on the content offset while the grid scrolls past the left edge.
            setMarginStart(-gridStartInset)
            if (popupFocus) topMargin = (5f * density).toInt()
            bottomMargin = ((if (popupFocus) 12f else 10f) * density).toInt()
        })
    }
}
