/*
 * Shows one catalog row as poster cards plus "See All" cards, picking a layout for each item and
 * passing clicks, focus and D-pad LEFT on position 0 to the lambdas the owner supplies. Items live
 * in a private list that setItems replaces, and stable ids come from each item id's hash code.
 * Focus listeners on both holders can update focusPosition. Poster focus goes through
 * applyCardFocus, which scales cards itself in popup mode and otherwise hands off to
 * TvFocusEffects. Recycling and detaching reset scale and translation so a reused view does not
 * keep an old focus scale.
 */
package tv.lumen.browse.ui.browse.leanback

import android.graphics.Color
import android.graphics.Outline
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tv.lumen.browse.R
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.isSeeAllCard

/**
 * Lightweight [RecyclerView.Adapter] for poster and "See All" cards in a single
 * catalog row.
 *
 * Key behaviours:
 *   - Inflates poster / see-all layouts directly
 *   - In popup mode, 150 ms accelerate-decelerate focus-scale animation
 *   - Fires [onLeftEdge] when D-pad LEFT is pressed on position 0
 *   - Tracks the last-focused position for restore-on-return
 *   - Click + focus callbacks forwarded via lambdas
 */
class LumenCardAdapter(
    private val popupFocus: Boolean,
    /** Returns true when this adapter's row is the currently selected/focused row.
        Used to guard the unfocus animation. */
    private val isRowSelected: () -> Boolean = { true },
    private val onItemFocused: (position: Int, item: CatalogItem) -> Unit,
    private val onItemClicked: (item: CatalogItem) -> Unit,
    var onSeeAll: () -> Unit,
    private val onLeftEdge: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // getItemViewType returns these view types and onCreateViewHolder matches on them to choose
    // the layout.
    companion object {
        private const val VIEW_POSTER = 0
        private const val VIEW_SEE_ALL = 1
    }

    /** The row index, set by the owner. */
    var rowIndex: Int = 0

    // Positions from RecyclerView index straight into this list, so it must match what was last
    // announced through notifyDataSetChanged.
    private val items = mutableListOf<CatalogItem>()

    /** Get the item at the given position, or null if out of bounds. */
    fun getItem(position: Int): CatalogItem? = items.getOrNull(position)

    // A single interpolator instance is shared by every popup scale animation in this adapter.
    private val popupInterpolator = AccelerateDecelerateInterpolator()

    init {
        // Stable ids use getItemId below and let RecyclerView match existing views to items across
        // notifyDataSetChanged.
        setHasStableIds(true)
    }

    // Runs once from each PosterViewHolder's init, so its changes last across rebinds. In popup
    // mode it hides the border view, sets the end margin to 0, clips to a rounded outline and
    // removes elevation and shadow colours. It returns at once when popupFocus is false.
    private fun configurePopupItem(view: View, borderId: Int) {
        if (!popupFocus) return
        view.findViewById<View>(borderId)?.visibility = View.GONE
        (view.layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.let { lp ->
            lp.marginEnd = 0
            view.layoutParams = lp
        }
        // 1dp corner radius
        val cornerPx = view.resources.displayMetrics.density * 1f
        // The outline reads the view's current width and height each time it is requested, so it
        // follows later size changes.
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) { outline.setRoundRect(0, 0, v.width, v.height, cornerPx) }
        }
        view.clipToOutline = true
        view.elevation = 0f
        view.outlineAmbientShadowColor = Color.TRANSPARENT
        view.outlineSpotShadowColor = Color.TRANSPARENT
    }

    // A notification is sent only when the count or some id differs. For example, old ids [a,b,c]
    // and new ids [a,x,c] differ at index 1, which gives a full replace and notifyDataSetChanged.
    // With identical ids the objects are swapped in silently, and holders keep the objects they
    // were bound with until they are next bound.
    fun setItems(newItems: List<CatalogItem>) {
        if (items.size == newItems.size) {
            // Same count — check if any IDs changed
            var changed = false
            for (i in items.indices) {
                if (items[i].id != newItems[i].id) { changed = true; break }
            }
            if (changed) {
                items.clear()
                items.addAll(newItems)
                notifyDataSetChanged()
            } else {
                // All same IDs — replace objects silently
                for (i in items.indices) items[i] = newItems[i]
            }
        } else {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }
    }

    /** Current focused position (0-based). Updated on focus change. */
    var focusPosition: Int = 0
        // The holders' focus listeners and PosterViewHolder.bind are the only writers.
        private set

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int =
        if (items[position].isSeeAllCard()) VIEW_SEE_ALL else VIEW_POSTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_SEE_ALL) {
            SeeAllViewHolder(inflater.inflate(R.layout.item_poster_see_all, parent, false))
        } else {
            PosterViewHolder(inflater.inflate(R.layout.item_poster_card, parent, false))
        }
    }

    // The see-all holder ignores the item, because its content is fixed in its init.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is PosterViewHolder -> holder.bind(item, position)
            is SeeAllViewHolder -> holder.bind()
        }
    }

    // Two different ids with the same hashCode yield the same stable id. A position out of range
    // gives NO_ID instead of throwing.
    override fun getItemId(position: Int): Long {
        val item = items.getOrNull(position) ?: return RecyclerView.NO_ID
        return item.id.hashCode().toLong()
    }

    // The reset here is unconditional, because a recycled view may be rebound to any position.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Kill any stale focus scale animation to prevent visual glitching on recycled views
        holder.itemView.animate().cancel()
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        holder.itemView.translationY = 0f
    }

    // Only unfocused views are reset, so a focused card that leaves the window keeps its scale.
    // translationZ is not touched here.
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Cancel pending scale animation when view scrolls off-screen
        if (!holder.itemView.hasFocus()) {
            holder.itemView.animate().cancel()
            holder.itemView.scaleX = 1f
            holder.itemView.scaleY = 1f
            holder.itemView.translationY = 0f
        }
    }

    // In popup mode a focused card goes to scale 1.14 and an unfocused card goes back to 1. With
    // animate false the scale is set at once, which is the path that bind uses.
    private fun applyCardFocus(itemView: View, poster: ImageView, hasFocus: Boolean, animate: Boolean) {
        if (!popupFocus) {
            TvFocusEffects.onPosterFocusChanged(itemView, poster, hasFocus)
            return
        }
        val scale = if (hasFocus) 1.14f else 1f
        itemView.resetPivot()
        // Losing focus with animation is deferred by post, so the check runs after focus has
        // moved. The shrink is skipped if the view has focus again or if isRowSelected returns
        // false, and in that case the current scale is left as it is.
        if (!hasFocus && animate) {
            itemView.post {
                if (!itemView.hasFocus() && isRowSelected()) {
                    itemView.animate().cancel()
                    itemView.translationY = 0f
                    itemView.translationZ = 0f
                    itemView.animate()
                        .scaleX(1f).scaleY(1f).translationY(0f)
                        .setDuration(150).setInterpolator(popupInterpolator).start()
                }
            }
            return
        }
        // On gaining focus, every other child of the parent that is unfocused but still scaled is
        // animated back to 1, so only one card stays enlarged.
        if (hasFocus) {
            // Shrink any sibling that is still scaled up
            val parent = itemView.parent as? ViewGroup
            parent?.let { rv ->
                for (i in 0 until rv.childCount) {
                    val child = rv.getChildAt(i)
                    if (child !== itemView && !child.hasFocus() && (child.scaleX != 1f || child.scaleY != 1f)) {
                        child.animate().cancel()
                        child.resetPivot()
                        child.animate().scaleX(1f).scaleY(1f).translationY(0f)
                            .setDuration(150).setInterpolator(popupInterpolator).start()
                    }
                }
            }
        }
        itemView.animate().cancel()
        itemView.translationY = 0f
        itemView.translationZ = 0f
        // An unanimated loss of focus also comes here with scale 1, because the deferred branch
        // above needs animate to be true.
        if (!animate) {
            itemView.scaleX = scale; itemView.scaleY = scale; return
        }
        // The update listener invalidates the parent on every frame, so it redraws while the card
        // grows or shrinks.
        itemView.animate()
            .scaleX(scale).scaleY(scale).translationY(0f)
            .setDuration(150).setInterpolator(popupInterpolator)
            .setUpdateListener { (itemView.parent as? View)?.invalidate() }
            .start()
    }

    inner class PosterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.poster_image)
        private var boundItem: CatalogItem? = null

        init {
            configurePopupItem(itemView, R.id.poster_border)
            itemView.setOnClickListener {
                boundItem?.let { onItemClicked(it) }
            }
            // If bindingAdapterPosition is NO_POSITION, the last focusPosition stands in. The item
            // comes from boundItem or from the list, and no callback fires when both are null.
            itemView.setOnFocusChangeListener { v, hasFocus ->
                applyCardFocus(v, image, hasFocus, true)
                if (hasFocus) {
                    val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                        ?: focusPosition
                    val item = boundItem ?: getItem(pos)
                    if (item != null) {
                        focusPosition = pos
                        onItemFocused(pos, item)
                    }
                }
            }
            // The listener consumes only LEFT key-down on adapter position 0. Every other key
            // returns false and keeps normal focus search.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (bindingAdapterPosition == 0) {
                        onLeftEdge()
                        return@setOnKeyListener true
                    }
                }
                false
            }
        }

        /**
         * When a holder that already has focus is rebound, its scale is set without animation and
         * onItemFocused is reported again. Callers can therefore get repeated calls for the same
         * position.
         */
        fun bind(item: CatalogItem, position: Int) {
            boundItem = item
            BrowseImageLoader.loadPoster(image, item)

            val hasFocus = itemView.hasFocus()
            applyCardFocus(itemView, image, hasFocus, false)
            if (hasFocus) {
                focusPosition = position
                onItemFocused(position, item)
            }
        }
    }

    // The see-all card skips configurePopupItem and applyCardFocus, so it always uses
    // TvFocusEffects whatever the popupFocus setting is.
    inner class SeeAllViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val card: LinearLayout = view.findViewById(R.id.see_all_card)
        private val label: TextView = view.findViewById(R.id.see_all_label)
        private val arrow: ImageView = view.findViewById(R.id.see_all_arrow)

        init {
            card.setBackgroundResource(R.drawable.see_all_card_selector)
            label.text = "See All"
            itemView.setOnClickListener { onSeeAll() }
            itemView.setOnFocusChangeListener { v, hasFocus ->
                TvFocusEffects.onPosterFocusChanged(v, arrow, hasFocus)
                if (hasFocus) {
                    // Pure white text on focus
                    label.setTextColor(0xFFFFFFFF.toInt())
                    arrow.clearColorFilter()
                    arrow.alpha = 1f
                    // Unlike posters, this updates focusPosition only and never calls
                    // onItemFocused.
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) focusPosition = pos
                } else {
                    // Lighter ~90% opacity text unfocused
                    label.setTextColor(0xE6FFFFFF.toInt())
                    arrow.clearColorFilter()
                    arrow.alpha = 0.85f
                }
            }
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (bindingAdapterPosition == 0) {
                        onLeftEdge()
                        return@setOnKeyListener true
                    }
                }
                false
            }
        }

        /**
         * The label and click action are fixed in init, so binding only reapplies the focus effect
         * for the view's current focus state.
         */
        fun bind() {
            TvFocusEffects.onPosterFocusChanged(itemView, arrow, itemView.hasFocus())
        }
    }
}
