/*
 * Shows catalog items as an eight-column poster grid, keeping the first item per id and dropping
 * see-all cards. setItems and appendItems share seenIds: setItems replaces the list and clears
 * that set, while appendItems adds only unseen ids and notifies just the inserted range. Binding
 * and gaining focus near the end both call onLoadMore. Each card's key listener maps D-pad moves
 * onto grid columns and hands the left and top edges to the caller's callbacks. Card size is
 * recomputed on every bind from the parent width.
 */
package tv.lumen.browse.ui.browse.leanback

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.BaseGridView
import androidx.recyclerview.widget.RecyclerView
import tv.lumen.browse.R
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.isSeeAllCard

/**
 * RecyclerView adapter for a poster grid with de-duplicated items, D-pad edge
 * handling and load-more prefetching.
 *
 * [SPAN_COUNT] is static (no dynamic column math).
 */
class PosterGridAdapter(
    private val onClicked: (CatalogItem) -> Unit,
    private val onLeftEdge: () -> Boolean,
    private val onTopEdge: (column: Int) -> Boolean,
    private val onLoadMore: () -> Unit,
) : RecyclerView.Adapter<PosterGridAdapter.GridPosterHolder>() {

    companion object {
        /**
         * The key listener derives the column as pos % SPAN_COUNT and the row as pos / SPAN_COUNT,
         * and card width is the available width divided by it, so all three depend on this value.
         */
        const val SPAN_COUNT = 8
        /**
         * With 8 columns this covers the last three rows; for 100 items, binding or focusing
         * positions 76 to 99 calls onLoadMore.
         */
        private const val PREFETCH_THRESHOLD = 24
    }

    private val items = ArrayList<CatalogItem>()
    /**
     * Holds every id accepted since the last setItems, so an id repeated across appended pages is
     * dropped; only setItems clears it.
     */
    private val seenIds = HashSet<String>()
    /**
     * Updated by focus changes and requestFocusAt and reset to 0 by setItems; appends leave it
     * unchanged.
     */
    var focusPosition: Int = 0
        private set

    init {
        setHasStableIds(true)
    }

    /**
     * The item id is the hash of the string id, and a position outside the list yields NO_ID.
     */
    override fun getItemId(position: Int): Long =
        items.getOrNull(position)?.id?.hashCode()?.toLong() ?: RecyclerView.NO_ID

    override fun getItemCount(): Int = items.size

    /**
     * Returns the backing list itself, so later setItems or appendItems calls change what a caller
     * holding it sees.
     */
    fun currentItems(): List<CatalogItem> = items

    fun setItems(newItems: List<CatalogItem>) {
        items.clear()
        seenIds.clear()
        for (item in newItems) {
            // seenIds.add returns false for an id already present, so the first occurrence wins;
            // see-all cards are skipped before the add, so their ids are never recorded.
            if (!item.isSeeAllCard() && seenIds.add(item.id)) items.add(item)
        }
        focusPosition = 0
        notifyDataSetChanged()
    }

    fun appendItems(moreItems: List<CatalogItem>): Int {
        if (moreItems.isEmpty()) return 0
        // New items only go at the end, so the range starts at the old size; for 40 items and 5
        // incoming with 2 repeats, this notifies (40, 3) and returns 3.
        val insertAt = items.size
        var added = 0
        for (item in moreItems) {
            if (item.isSeeAllCard()) continue
            if (!seenIds.add(item.id)) continue
            items.add(item)
            added++
        }
        if (added > 0) notifyItemRangeInserted(insertAt, added)
        return added
    }

    fun requestFocusAt(recycler: RecyclerView, position: Int) {
        if (items.isEmpty()) return
        // Out-of-range requests are clamped, so 500 with 30 items becomes 29 and -3 becomes 0.
        val target = position.coerceIn(0, items.lastIndex)
        focusPosition = target
        if (recycler is BaseGridView) {
            recycler.setSelectedPosition(target)
            // Focus is posted so it runs after the selection change is laid out; if the target
            // view still is not available, the grid itself takes focus.
            recycler.post {
                val holder = recycler.findViewHolderForAdapterPosition(target)
                if (holder != null && holder.itemView.isFocusable) {
                    holder.itemView.requestFocus()
                } else {
                    recycler.requestFocus()
                }
            }
        } else {
            recycler.scrollToPosition(target)
            // If the holder is still not laid out after the scroll, nothing is focused on this
            // path.
            recycler.post { recycler.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridPosterHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_grid_poster_card, parent, false)
        return GridPosterHolder(view, parent)
    }

    override fun onBindViewHolder(holder: GridPosterHolder, position: Int) {
        holder.bind(items[position])
        // Prefetch more items when approaching the end.
        if (position >= items.size - PREFETCH_THRESHOLD && !items[position].id.startsWith("__skel")) {
            onLoadMore()
        }
    }

    inner class GridPosterHolder(view: View, private val parentGroup: ViewGroup) : RecyclerView.ViewHolder(view) {
        private val posterFrame: FrameLayout = view.findViewById(R.id.poster_frame)
        private val posterBorder: View = view.findViewById(R.id.poster_border)
        private val image: ImageView = view.findViewById(R.id.poster_image)
        private val title: TextView = view.findViewById(R.id.poster_title)
        private var boundItem: CatalogItem? = null

        init {
            itemView.setOnClickListener {
                // boundItem is null until the first bind, and clicks on "__skel" ids are ignored.
                val b = boundItem ?: return@setOnClickListener
                if (b.id.startsWith("__skel")) return@setOnClickListener
                onClicked(b)
            }
            itemView.setOnFocusChangeListener { v, hasFocus ->
                // Apply the shared focus effect, then toggle the border and title color.
                TvFocusEffects.onPosterFocusChanged(v, image, hasFocus)
                posterBorder.setBackgroundResource(
                    if (hasFocus) R.drawable.poster_card_focus_border else 0,
                )
                title.setTextColor(if (hasFocus) Color.WHITE else 0xFFD0D3DC.toInt())
                if (hasFocus) {
                    val pos = bindingAdapterPosition
                    // The bound position can be stale after a data change, so it is checked
                    // against the current size before use.
                    if (pos != RecyclerView.NO_POSITION && pos < items.size) {
                        focusPosition = pos
                        if (pos >= items.size - PREFETCH_THRESHOLD && !items[pos].id.startsWith("__skel")) {
                            onLoadMore()
                        }
                    }
                }
            }
            itemView.setOnKeyListener { v, keyCode, event ->
                if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val pos = bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnKeyListener false
                // For example, position 17 is column 1 of row 2.
                val col = pos % SPAN_COUNT
                when (keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Only column 0 consults the caller; returning false elsewhere leaves the
                        // move to default focus search.
                        if (col == 0) onLeftEdge() else false
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Consuming right at the last column or on the last item keeps focus from
                        // moving out of the grid.
                        col == SPAN_COUNT - 1 || pos == items.lastIndex
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                        if (pos < SPAN_COUNT) {
                            // Only the first press of a held key calls onTopEdge; repeats are
                            // consumed so focus stays put.
                            if (event.repeatCount == 0) onTopEdge(col) else true
                        } else {
                            // Move focus up by one grid row within this BaseGridView.
                            val targetPos = pos - SPAN_COUNT
                            val rv = v.parent as? RecyclerView ?: return@setOnKeyListener false
                            if (rv is BaseGridView) {
                                val targetHolder = rv.findViewHolderForAdapterPosition(targetPos)
                                if (targetHolder != null && targetHolder.itemView.isFocusable) {
                                    targetHolder.itemView.requestFocus()
                                } else {
                                    // When the row above is not laid out, selecting its position
                                    // makes the grid scroll to it instead.
                                    rv.setSelectedPosition(targetPos)
                                }
                                true
                            } else {
                                false
                            }
                        }
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val row = pos / SPAN_COUNT
                        val lastRow = (items.size - 1) / SPAN_COUNT
                        // With 20 items the last row is 2 (positions 16 to 19); from 13 the cell
                        // below would be 21, so focus goes to 19, while from 10 the cell 18 exists
                        // and default navigation moves down.
                        if (row < lastRow && pos + SPAN_COUNT >= items.size) {
                            // Last reachable row but some columns don't have an item below.
                            // Land focus on the last item so it doesn't vanish into empty space.
                            val rv = v.parent as? RecyclerView ?: return@setOnKeyListener false
                            requestFocusAt(rv, items.size - 1)
                            return@setOnKeyListener true
                        }
                        if (row >= lastRow) {
                            // Already at the last row — swallow and trigger loading more.
                            onLoadMore()
                            // Down on the last row is consumed so focus stays in the grid while
                            // more items may be loaded.
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
        }

        fun bind(item: CatalogItem) {
            boundItem = item
            // Size is applied before the image request so the loader receives the card's current
            // dimensions.
            val dims = applyCardDimensions()
            val targetWidth = dims.first
            val targetHeight = dims.second
            // Always reset transforms so a recycled view doesn't keep stale scale values.
            itemView.scaleX = 1f
            itemView.scaleY = 1f
            itemView.translationY = 0f
            itemView.translationZ = 0f
            image.scaleX = 1f
            image.scaleY = 1f
            // Poster card border: visible only when the item has focus; otherwise transparent.
            val isCurrentlyFocused = itemView.hasFocus()
            posterBorder.setBackgroundResource(
                if (isCurrentlyFocused) R.drawable.poster_card_focus_border else 0,
            )
            // A blank title becomes a single space, so the title view is never given an empty
            // string.
            title.text = item.title.ifBlank { " " }
            // Sync the text color to the current focus state so recycled views
            // don't keep the previous card's highlight color.
            title.setTextColor(if (isCurrentlyFocused) Color.WHITE else 0xFFD0D3DC.toInt())
            BrowseImageLoader.loadPoster(image, item, targetWidth, targetHeight)
        }

        private fun applyCardDimensions(): Pair<Int, Int> {
            val res = itemView.resources
            val density = res.displayMetrics.density
            val spacingPx = (8f * density).toInt()
            val horizontalPaddingPx = (72f * density).toInt()
            val fallbackGridWidth = res.displayMetrics.widthPixels - horizontalPaddingPx
            // A parent width of 0 (before layout) or wider than the screen minus 72dp falls back
            // to that screen-based width.
            val gridWidth = parentGroup.width.takeIf { it in 1..fallbackGridWidth } ?: fallbackGridWidth
            val availableWidth = (
                gridWidth -
                    parentGroup.paddingStart -
                    parentGroup.paddingEnd -
                    spacingPx * (SPAN_COUNT - 1)
                ).coerceAtLeast((80f * density * SPAN_COUNT).toInt())
            val cardWidth = availableWidth / SPAN_COUNT
            val cardHeight = (cardWidth * 1.45f).toInt()

            // Params are reassigned only when the size differs, since assigning them requests a
            // new layout.
            itemView.layoutParams?.let { lp ->
                if (lp.width != cardWidth) {
                    lp.width = cardWidth
                    itemView.layoutParams = lp
                }
            }
            posterFrame.layoutParams?.let { lp ->
                if (lp.height != cardHeight) {
                    lp.height = cardHeight
                    posterFrame.layoutParams = lp
                }
            }
            return cardWidth to cardHeight
        }
    }
}
