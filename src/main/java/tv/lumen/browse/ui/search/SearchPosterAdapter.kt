/*
 * Feeds search results into a six-column poster grid of fixed-size cards and enlarges the focused
 * card. setItems replaces the list and rebinds every row. Each Holder loads its poster and snaps
 * to the scale that matches its current focus. A focus change runs applyFocus and then reports the
 * position and item through onFocused. The holder handles D-pad keys itself: left from the first
 * column calls onLeftEdge, and other keys move within a row or scroll the grid by a row. Recycling
 * and detaching reset the transform.
 */
package tv.lumen.browse.ui.search

import android.graphics.Color
import android.graphics.Outline
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import tv.lumen.browse.R
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.ui.browse.leanback.BrowseImageLoader

/**
 * Poster grid adapter for search results.
 *
 * Uses fixed item dimensions (94x135dp).
 */
internal class SearchPosterAdapter(
    private val onFocused: (Int, CatalogItem) -> Unit,
    private val onClicked: (CatalogItem) -> Unit,
    private val onLeftEdge: () -> Unit,
) : RecyclerView.Adapter<SearchPosterAdapter.Holder>() {

    /**
     * Sole backing list, replaced wholesale by setItems and read by position in binding, ids and
     * the focus fallback.
     */
    private val items = ArrayList<CatalogItem>()
    private val popupInterpolator = AccelerateDecelerateInterpolator()

    init {
        // Ids come from getItemId, so RecyclerView can match views to items across the full
        // refresh in setItems.
        setHasStableIds(true)
    }

    fun setItems(next: List<CatalogItem>) {
        items.clear()
        items.addAll(next)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long {
        val item = items.getOrNull(position)
        // The item's id hash is widened to Long. A null id or an out-of-range position gives
        // NO_ID.
        return item?.id?.hashCode()?.toLong() ?: RecyclerView.NO_ID
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_poster_card, parent, false)

        // Converts dp to pixels. At density 2.0 the card is 188x270 px, and toInt truncates any
        // fraction.
        val dp = view.resources.displayMetrics.density

        // Fixed dimensions: 94x135dp
        val width = (94 * dp).toInt()
        val height = (135 * dp).toInt()
        // Replaces the inflated layout params, so every card gets this size whatever the item
        // layout declares.
        view.layoutParams = ViewGroup.MarginLayoutParams(width, height)

        // --- Hide the focus border in search view ---
        view.findViewById<View>(R.id.poster_border)?.visibility = View.GONE

        // --- Rounded corners (1dp radius) ---
        val radiusPx = 1 * dp
        // Reads the view's size each time the outline is requested, so the rounded clip follows
        // the card's real bounds.
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                outline.setRoundRect(0, 0, v.width, v.height, radiusPx)
            }
        }
        view.clipToOutline = true
        // Zero elevation and transparent shadow colours keep the outline from casting a shadow.
        view.elevation = 0f
        view.outlineAmbientShadowColor = Color.TRANSPARENT
        view.outlineSpotShadowColor = Color.TRANSPARENT

        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun onViewRecycled(holder: Holder) {
        super.onViewRecycled(holder)
        // Cancel any in-flight scale animation and reset the transform
        holder.itemView.animate().cancel()
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        holder.itemView.translationY = 0f
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        super.onViewDetachedFromWindow(holder)
        // Reset the card unless it still holds focus
        if (!holder.itemView.hasFocus()) {
            holder.itemView.animate().cancel()
            holder.itemView.scaleX = 1f
            holder.itemView.scaleY = 1f
            holder.itemView.translationY = 0f
        }
    }

    private fun applyFocus(view: View, hasFocus: Boolean, animate: Boolean) {
        // 1.14 turns a 94dp-wide card into about 107dp.
        val scale = if (hasFocus) 1.14f else 1f

        // Reset the pivot so the card scales from its center
        view.resetPivot()

        // Scale back any sibling that is still enlarged
        if (hasFocus) {
            // Shrinks only unfocused siblings whose scale is not 1, such as a card whose shrink
            // animation was cancelled before it finished.
            val parent = view.parent as? ViewGroup
            if (parent != null) {
                for (i in 0 until parent.childCount) {
                    val child = parent.getChildAt(i)
                    if (child !== view && !child.hasFocus()) {
                        if (child.scaleX != 1f || child.scaleY != 1f) {
                            child.animate().cancel()
                            child.resetPivot()
                            child.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .translationY(0f)
                                .setDuration(150)
                                .setInterpolator(popupInterpolator)
                                .start()
                        }
                    }
                }
            }
        }

        // Stops any running grow or shrink, so it cannot overwrite the target scale set below.
        view.animate().cancel()

        view.translationY = 0f
        view.translationZ = 0f

        // bind uses the non-animated path, so a rebound view snaps straight to the correct scale.
        if (!animate) {
            view.scaleX = scale
            view.scaleY = scale
            return
        }

        view.animate()
            .scaleX(scale)
            .scaleY(scale)
            .translationY(0f)
            .setDuration(150)
            .setInterpolator(popupInterpolator)
            .setUpdateListener {
                // Invalidate the parent as the card scales
                (view.parent as? View)?.invalidate()
            }
            .start()
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = view.findViewById<ImageView>(R.id.poster_image)!!
        /**
         * Set in bind. The listeners read it at event time instead of capturing an item when the
         * holder is created.
         */
        private var boundItem: CatalogItem? = null

        init {
            itemView.setOnClickListener {
                val item = boundItem ?: return@setOnClickListener
                onClicked(item)
            }
            itemView.setOnFocusChangeListener { view, hasFocus ->
                applyFocus(view, hasFocus, animate = true)
                if (hasFocus) {
                    val item = boundItem
                    // Is NO_POSITION while an adapter update is pending; in that case no callback
                    // fires.
                    val pos = bindingAdapterPosition
                    if (item == null) {
                        // Fallback for focus that arrives before bind: the item is looked up by
                        // position instead.
                        val fallback = items.getOrNull(pos) ?: return@setOnFocusChangeListener
                        if (pos != RecyclerView.NO_POSITION) {
                            onFocused(pos, fallback)
                        }
                        return@setOnFocusChangeListener
                    }
                    if (pos != RecyclerView.NO_POSITION) {
                        onFocused(pos, item)
                    }
                }
            }
            itemView.setOnKeyListener { view, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnKeyListener false

                // Grid is 6 columns wide
                val columnsPerRow = 6
                // Example: position 13 is column 1 of row 2.
                val column = position % columnsPerRow
                val grid = view.parent as? VerticalGridView

                // Works only when the target's view holder is currently laid out. Otherwise it
                // returns false and focus stays put.
                fun focusPosition(target: Int): Boolean {
                    if (grid == null) return false
                    val holder = grid.findViewHolderForAdapterPosition(target) ?: return false
                    holder.itemView?.requestFocus()
                    return true
                }

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (column == 0) {
                            onLeftEdge()
                            return@setOnKeyListener true
                        }
                        // The key is consumed whatever happens, so the grid's default focus search
                        // never runs for left.
                        focusPosition(position - 1)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right on the last column or on the last item is consumed without moving,
                        // so focus does not wrap to the next row.
                        if (column < columnsPerRow - 1 && position + 1 < itemCount) {
                            focusPosition(position + 1)
                        }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val last = itemCount - 1
                        val lastRow = last / columnsPerRow
                        val currentRow = position / columnsPerRow
                        if (currentRow < lastRow) {
                            // Example with 14 items: last is 13 and lastRow is 2. From position 9
                            // (row 1), target 15 is clamped to 13. From position 12 (row 2),
                            // nothing moves.
                            val target = (position + columnsPerRow).coerceAtMost(itemCount - 1)
                            // Vertical moves scroll through the grid's selection because the
                            // target row may not be laid out yet.
                            grid?.setSelectedPositionSmooth(target)
                        }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Up from the top row is consumed without moving.
                        if (position >= columnsPerRow) {
                            grid?.setSelectedPositionSmooth(position - columnsPerRow)
                        }
                        true
                    }
                    else -> false
                }
            }
        }

        fun bind(item: CatalogItem) {
            boundItem = item
            BrowseImageLoader.loadPoster(image, item)
            // Restores the scale for the current focus state, because a recycled view may carry
            // another card's transform.
            applyFocus(itemView, itemView.hasFocus(), animate = false)
        }
    }
}
