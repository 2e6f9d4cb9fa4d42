/*
 * Backs a horizontal row of catalog cards as a ListAdapter that inflates either a poster card or,
 * for items where isSeeAllCard is true, a "See All" card. DiffUtil matches items by id and
 * compares their contents with equality. Each holder sets its click, focus and D-pad key listeners
 * at bind time and reports back through the constructor callbacks. Focus changes record the
 * adapter position in focusPosition, which requestFocusAt also writes and getFocusPosition reads.
 * With popupFocus on, poster cards drop their border and margin and scale up on focus through view
 * animations, and the recycle and detach hooks reset that scale; otherwise TvFocusEffects styles
 * the focus.
 */
package tv.lumen.browse.ui.browse.leanback

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import tv.lumen.browse.R
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.isSeeAllCard

class PosterShelfAdapter(
    private val onFocused: (CatalogItem) -> Unit,
    private val onClicked: (CatalogItem) -> Unit,
    private val onSeeAll: () -> Unit,
    private val onLeftEdge: () -> Unit,
    private val onMoveUp: (() -> Unit)? = null,
    private val lightweight: Boolean = false,
    private val snapScroll: Boolean = false,
    private val popupFocus: Boolean = false,
) : ListAdapter<CatalogItem, RecyclerView.ViewHolder>(Diff) {
    /**
     * Holds the last position that was focused or requested through requestFocusAt, and starts at
     * 0.
     */
    private var focusPosition: Int = 0
    
    // Easing for the focus scale animation
    private val popupInterpolator = android.view.animation.AccelerateDecelerateInterpolator()

    fun getFocusPosition(): Int = focusPosition

    /**
     * Runs once per poster holder from its init block, so these layout changes are made when the
     * view is created rather than on every bind; it does nothing unless popupFocus is set.
     */
    private fun configurePopupItem(view: View, borderId: Int) {
        if (!popupFocus) return
        // Hide the static border
        view.findViewById<View>(borderId)?.visibility = View.GONE
        
        // Remove the margin so items sit flush together
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.marginEnd = 0
            view.layoutParams = it
        }

        // Clip to a slightly rounded outline without any shadow
        val radius = 1f * view.resources.displayMetrics.density
        // The outline reads the view's width and height each time it is queried, so it follows the
        // card's current size.
        view.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(v: View, outline: android.graphics.Outline) {
                outline.setRoundRect(0, 0, v.width, v.height, radius)
            }
        }
        view.clipToOutline = true
        view.elevation = 0f
        view.outlineAmbientShadowColor = android.graphics.Color.TRANSPARENT
        view.outlineSpotShadowColor = android.graphics.Color.TRANSPARENT
    }

    /**
     * Called with animate false from bind, so a rebound view that already has focus shows its
     * final scale at once, and with animate true from the focus listener.
     */
    private fun applyCardFocus(view: View, image: android.widget.ImageView, hasFocus: Boolean, animate: Boolean) {
        if (!popupFocus) {
            TvFocusEffects.onPosterFocusChanged(view, image, hasFocus)
            return
        }

        // Scale the focused card to 1.14x
        val scale = if (hasFocus) 1.14f else 1.0f

        view.resetPivot()
        
        // When a card gains focus, any sibling in the same parent that no longer has focus but is
        // still scaled animates back to 1x, which covers a shrink that did not finish.
        if (hasFocus) {
            // Shrink any unfocused neighbours that are still scaled back to normal size
            (view.parent as? ViewGroup)?.let { parent ->
                for (i in 0 until parent.childCount) {
                    val child = parent.getChildAt(i)
                    if (child !== view && !child.hasFocus() && (child.scaleX != 1f || child.scaleY != 1f)) {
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
        
        // Cancelling first stops a running animation toward the old target from fighting the new
        // scale.
        view.animate().cancel()
        
        // Explicitly stay level with neighbors
        view.translationY = 0f
        
        // Ensure NO custom Z-ordering
        view.translationZ = 0f

        if (!animate) {
            view.scaleX = scale
            view.scaleY = scale
        } else {
            // The update listener invalidates the parent on every frame so the parent redraws
            // while the card grows or shrinks.
            view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .translationY(0f)
                .setDuration(150)
                .setInterpolator(popupInterpolator)
                .setUpdateListener {
                    (view.parent as? View)?.invalidate()
                }
                .start()
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // A recycled view must not keep a running animation or leftover scale
        holder.itemView.animate().cancel()
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        holder.itemView.translationY = 0f
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // If a view is being removed from the screen while it could be animating, cancel it
        // but leave the focused view untouched
        if (!holder.itemView.hasFocus()) {
            holder.itemView.animate().cancel()
            holder.itemView.scaleX = 1f
            holder.itemView.scaleY = 1f
            holder.itemView.translationY = 0f
        }
    }

    /**
     * An item counts as the same when its id matches, and as unchanged only when equals reports
     * the two values equal.
     */
    private object Diff : DiffUtil.ItemCallback<CatalogItem>() {
        override fun areItemsTheSame(a: CatalogItem, b: CatalogItem): Boolean = a.id == b.id
        override fun areContentsTheSame(a: CatalogItem, b: CatalogItem): Boolean = a == b
    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).isSeeAllCard()) VIEW_SEE_ALL else VIEW_POSTER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_SEE_ALL) {
            SeeAllHolder(inflater.inflate(R.layout.item_poster_see_all, parent, false))
        } else {
            PosterHolder(inflater.inflate(R.layout.item_poster_card, parent, false))
        }
    }

    /**
     * Only poster cards take an item; the See All card binds with no data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PosterHolder -> holder.bind(getItem(position))
            is SeeAllHolder -> holder.bind()
        }
    }

    /**
     * Clamps the position into 0..itemCount-1, so a position of 9 with 5 items gives 4. The upper
     * bound is raised to 0 so an empty list gives 0 instead of an invalid range.
     */
    fun requestFocusAt(recycler: RecyclerView, position: Int) {
        val safe = position.coerceIn(0, (itemCount - 1).coerceAtLeast(0))
        focusPosition = safe
        if (recycler is HorizontalGridView) {
            recycler.setSelectedPosition(safe)
            // Posting waits until after the next layout pass, so the holder for the new selection
            // exists. If it is missing or not focusable, the grid itself takes focus.
            recycler.post {
                val holder = recycler.findViewHolderForAdapterPosition(safe)
                if (holder != null && holder.itemView.isFocusable) {
                    holder.itemView.requestFocus()
                } else {
                    recycler.requestFocus()
                }
            }
        } else {
            recycler.scrollToPosition(safe)
            recycler.post {
                // If the holder is still not laid out after the post, no view requests focus on
                // this path.
                recycler.findViewHolderForAdapterPosition(safe)?.itemView?.requestFocus()
            }
        }
    }

    inner class PosterHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: android.widget.ImageView = view.findViewById(R.id.poster_image)

        init {
            configurePopupItem(itemView, R.id.poster_border)
        }

        /**
         * Resets the image scale before loading because holders are reused, then applies the
         * current focus state without animation.
         */
        fun bind(item: CatalogItem) {
            image.scaleX = 1f
            image.scaleY = 1f
            BrowseImageLoader.loadPoster(image, item)

            applyCardFocus(itemView, image, itemView.hasFocus(), animate = false)
            itemView.setOnClickListener { onClicked(item) }
            itemView.setOnFocusChangeListener { _, hasFocus ->
                applyCardFocus(itemView, image, hasFocus, animate = true)
                // Skips focus reports from a holder with no position or from a stale position at
                // or past the end after a list update.
                if (hasFocus && bindingAdapterPosition != RecyclerView.NO_POSITION &&
                    bindingAdapterPosition < itemCount
                ) {
                    focusPosition = bindingAdapterPosition
                    onFocused(item)
                }
            }
            // Only key-down events are handled, and returning true consumes the key so the grid
            // does not move focus.
            itemView.setOnKeyListener { v, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // An Int stored in the view's tag takes precedence over bindingAdapterPosition.
                val pos = (v.tag as? Int) ?: bindingAdapterPosition
                val rv = v.parent as? RecyclerView
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // At a left-edge position the key goes to onLeftEdge and is consumed;
                        // otherwise it falls through to normal focus search.
                        if (rv != null && rv.isLeftEdgePosition(pos)) {
                            onLeftEdge()
                            return@setOnKeyListener true
                        }
                        false
                    }
                    // Right is consumed only on the last item, so with 10 items position 9 returns
                    // true and focus stays in the row.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> pos >= itemCount - 1
                    // Up goes to onMoveUp when one was supplied; otherwise the key is left
                    // unconsumed.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (onMoveUp != null) {
                            onMoveUp.invoke()
                            true
                        } else {
                            false
                        }
                    }
                    // Down is always consumed, so focus never leaves a poster card downward
                    // through this listener.
                    KeyEvent.KEYCODE_DPAD_DOWN -> true
                    else -> false
                }
            }
        }
    }

    inner class SeeAllHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val card: android.widget.LinearLayout = view.findViewById(R.id.see_all_card)
        private val label: android.widget.TextView = view.findViewById(R.id.see_all_label)
        private val arrow: android.widget.ImageView = view.findViewById(R.id.see_all_arrow)

        /**
         * Clears any transform left on this view from an earlier use before the focus listener
         * styles it.
         */
        fun bind() {
            itemView.scaleX = 1f
            itemView.scaleY = 1f
            itemView.translationY = 0f
            itemView.translationZ = 0f
            
            // The See All card keeps its own state-list background
            card.setBackgroundResource(R.drawable.see_all_card_selector)

            label.text = "See All"
            itemView.setOnClickListener { onSeeAll() }
            // Focus turns the label fully opaque white and the arrow to full alpha, and losing
            // focus dims them to a translucent white and 0.85 alpha.
            itemView.setOnFocusChangeListener { _, hasFocus ->
                TvFocusEffects.onPosterFocusChanged(itemView, arrow, hasFocus)
                if (hasFocus) {
                    label.setTextColor(Color.WHITE)
                    arrow.clearColorFilter()
                    arrow.alpha = 1f
                } else {
                    label.setTextColor(0xE6FFFFFF.toInt())
                    arrow.clearColorFilter()
                    arrow.alpha = 0.85f
                }

                if (hasFocus && bindingAdapterPosition != RecyclerView.NO_POSITION &&
                    bindingAdapterPosition < itemCount
                ) {
                    // Only the position is recorded here; onFocused is not called for the See All
                    // card.
                    focusPosition = bindingAdapterPosition
                }
            }
            // This card reads only bindingAdapterPosition, not the tag. Left at the edge calls
            // onLeftEdge, and every other key is left unconsumed.
            itemView.setOnKeyListener { v, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val pos = bindingAdapterPosition
                val rv = v.parent as? RecyclerView
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (rv != null && rv.isLeftEdgePosition(pos)) {
                            onLeftEdge()
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> false
                    else -> false
                }
            }
        }
    }

    companion object {
        private const val VIEW_POSTER = 0
        private const val VIEW_SEE_ALL = 1
    }
}
