/*
 * Drives a vertical list of shelves, each hosting a horizontal grid whose cards come from a
 * LumenCardAdapter. The adapter keeps three pieces of shared state: the row list, the opaque
 * selectedPosition, and columnByRow, the last card column per row index. setRows fills or patches
 * the list, and onBindViewHolder restores each shelf's column and opacity. onRowSelected fades
 * rows and reports the focused item, while requestPosterFocus pushes focus into a specific card.
 */
package tv.lumen.browse.ui.browse.leanback

import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.isSeeAllCard
import tv.lumen.browse.data.shelfItems

/**
 * Vertical list of content shelves. Each shelf is a header
 * plus a horizontal poster row.
 */
class LumenRowAdapter(
    private val popupFocus: Boolean,
    private val onItemFocused: (rowIndex: Int, item: CatalogItem) -> Unit,
    private val onOpenItem: (CatalogItem) -> Unit,
    private val onSeeAll: (CatalogRow) -> Unit,
    private val onLeftEdge: () -> Unit,
) : RecyclerView.Adapter<LumenRowAdapter.RowViewHolder>() {

    /**
     * Owned copy of the shelves; it is only replaced or patched through setRows.
     */
    private val rows = ArrayList<CatalogRow>()
    /**
     * The only row bound or faded to full opacity; it falls back to 0 whenever it points outside
     * rows.
     */
    var selectedPosition: Int = 0
        private set

    init { setHasStableIds(true) }

    /**
     * Stable ids come from the hash of each row's id, and an out-of-range position gives NO_ID.
     */
    override fun getItemId(position: Int): Long =
        rows.getOrNull(position)?.id?.hashCode()?.toLong() ?: RecyclerView.NO_ID

    /**
     * One pool is handed to every shelf grid so card views recycle across shelves; view type 0
     * keeps up to 30 views and type 1 up to 4.
     */
    private val sharedPool = RecyclerView.RecycledViewPool().apply {
        setMaxRecycledViews(0, 30)
        setMaxRecycledViews(1, 4)
    }
    /**
     * Keyed by adapter position, not row id; a missing entry means column 0.
     */
    private val columnByRow = mutableMapOf<Int, Int>()

    private val interpolator = AccelerateDecelerateInterpolator()
    private val FADE_DURATION_MS = 300L

    fun getRow(pos: Int): CatalogRow? = rows.getOrNull(pos)

    fun columnFor(rowIndex: Int): Int = columnByRow[rowIndex] ?: 0

    /**
     * Does not notify the adapter, so bound shelves keep their current selection until rebound or
     * reselected.
     */
    fun clearColumns() {
        columnByRow.clear()
        selectedPosition = 0
    }

    /**
     * Compares only the id sequences of rows. For example, old [a,b] and new [a,b,c] differ in
     * size, so the whole list is replaced and redrawn.
     */
    fun setRows(newRows: List<CatalogRow>) {
        val idsChanged = rows.size != newRows.size ||
            rows.indices.any { rows[it].id != newRows[it].id }

        if (idsChanged) {
            rows.clear()
            rows += newRows
            if (selectedPosition < 0 || selectedPosition >= rows.size) {
                selectedPosition = 0
            }
            notifyDataSetChanged()
        } else {
            // Ids match, so only rows whose item id lists differ are swapped and rebound; a row
            // with identical item ids keeps its old object, so its other changes are not taken.
            for (i in rows.indices) {
                if (rows[i].items.size != newRows[i].items.size ||
                    rows[i].items.indices.any { rows[i].items[it].id != newRows[i].items[it].id }) {
                    rows[i] = newRows[i]
                    notifyItemChanged(i)
                }
            }
            if (selectedPosition < 0 || selectedPosition >= rows.size) {
                selectedPosition = 0
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder =
        // Leanback's grid keeps a plain RecyclerView.LayoutParams and later casts it to its own.
        RowViewHolder(ShelfRowView(parent.context, popupFocus).apply { layoutParams = (parent as RecyclerView).layoutManager!!.generateLayoutParams(layoutParams) })

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        val row = rows[position]

        holder.shelf.titleView.text = row.title

        // A fade still running from a previous binding would otherwise overwrite the alpha set
        // here; unselected rows bind fully transparent.
        holder.itemView.animate().cancel()
        holder.itemView.visibility = View.VISIBLE
        holder.itemView.alpha = if (position == selectedPosition) 1f else 0f

        val items = row.shelfItems()
        val currentAdapter = holder.shelf.gridView.adapter

        // On a recycled holder, the existing card adapter is retargeted to this row instead of
        // being rebuilt.
        if (currentAdapter is LumenCardAdapter) {
            currentAdapter.rowIndex = position
            currentAdapter.onSeeAll = { onSeeAll(row) }
            currentAdapter.setItems(items)

            // The stored column is clamped to the item range. For example, column 7 with 5 items
            // becomes 4, and an empty shelf gives coerceIn(0, 0), which is 0.
            val restored = (columnByRow[position] ?: 0).coerceIn(0, (items.size - 1).coerceAtLeast(0))
            // The selection is left alone while the grid has focus, so the card the user is on is
            // not moved.
            if (items.isNotEmpty() && !holder.shelf.gridView.hasFocus()) {
                holder.shelf.gridView.selectedPosition = restored
            }
            return
        }

        // Callbacks resolve their row lazily: from the current bindingAdapterPosition, else from
        // the adapter's rowIndex, else from the captured position, since the holder may be rebound
        // or detached by the time they fire.
        val adapter = LumenCardAdapter(
            popupFocus = popupFocus,
            isRowSelected = {
                val pos = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?: (holder.shelf.gridView.adapter as? LumenCardAdapter)?.rowIndex
                    ?: position
                pos == selectedPosition
            },
            onItemFocused = { column, item ->
                val realRow = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?: (holder.shelf.gridView.adapter as? LumenCardAdapter)?.rowIndex
                    ?: position
                columnByRow[realRow] = column
                if (realRow == selectedPosition || holder.shelf.gridView.hasFocus()) {
                    onItemFocused(realRow, item)
                }
            },
            onItemClicked = onOpenItem,
            onSeeAll = { onSeeAll(row) },
            onLeftEdge = onLeftEdge,
        )
        adapter.rowIndex = position
        adapter.setItems(items)

        // The pool is set before the adapter so the first layout already draws from the shared
        // pool.
        holder.shelf.gridView.setRecycledViewPool(sharedPool)
        holder.shelf.gridView.adapter = adapter

        val restored = (columnByRow[position] ?: 0).coerceIn(0, (items.size - 1).coerceAtLeast(0))
        if (items.isNotEmpty()) {
            holder.shelf.gridView.selectedPosition = restored
        }

        // Selection changes update columnByRow as well, and they skip See All cards when reporting
        // a focused item.
        holder.shelf.gridView.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView, child: RecyclerView.ViewHolder?, pos: Int, subposition: Int) {
                if (pos == RecyclerView.NO_POSITION) return
                val cardAdapter = parent.adapter as? LumenCardAdapter ?: return
                val realRow = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: cardAdapter.rowIndex
                columnByRow[realRow] = pos
                val item = cardAdapter.getItem(pos)
                if (item != null && !item.isSeeAllCard() && (realRow == selectedPosition || parent.hasFocus())) {
                    onItemFocused(realRow, item)
                }
            }
        })
    }

    /**
     * Marks a new row as selected and fades the rows by opacity.
     */
    fun onRowSelected(newPos: Int, verticalGridView: VerticalGridView?, selectedHolder: RowViewHolder? = null) {
        // Reselecting the same row or an index outside rows does nothing, including the item
        // callback.
        if (newPos == selectedPosition || newPos !in rows.indices) return
        selectedPosition = newPos

        if (verticalGridView != null) {
            for (i in 0 until verticalGridView.childCount) {
                val child = verticalGridView.getChildAt(i)
                val adapterPos = verticalGridView.getChildAdapterPosition(child)

                child.animate().cancel()
                child.visibility = View.VISIBLE

                // Faded out for non-selected rows (0.0f), fully opaque for selected (1.0f)
                val targetAlpha = if (adapterPos == newPos) 1f else 0f

                // Start values are clamped around 0.3: a previously opaque row jumps to 0.3 and
                // fades to 0 over 300 ms, while a hidden row being selected starts at 0.3 and
                // fades up to 1.
                if (adapterPos != newPos) {
                    if (child.alpha > 0.3f) child.alpha = 0.3f
                } else {
                    if (child.alpha < 0.3f) child.alpha = 0.3f
                    resetUnfocusedCards(child)
                }

                // After the fade, scaled-up cards that lost focus are reset.
                if (child.alpha != targetAlpha) {
                    child.animate()
                        .alpha(targetAlpha)
                        .setDuration(FADE_DURATION_MS)
                        .setInterpolator(interpolator)
                        .withEndAction { resetUnfocusedCards(child) }
                        .start()
                } else {
                    if (adapterPos != newPos) {
                        resetUnfocusedCards(child)
                    }
                }
            }
        }

        val row = rows.getOrNull(newPos) ?: return
        // Takes the column from the selected holder's grid, then from the remembered value, then
        // 0; NO_POSITION (-1) is clamped to 0.
        val col = (selectedHolder?.shelf?.gridView?.selectedPosition ?: (columnByRow[newPos] ?: 0)).coerceAtLeast(0)
        columnByRow[newPos] = col
        val shelfItems = row.shelfItems()
        // Falls back to the first non-See-All card; a shelf holding only See All cards reports
        // nothing.
        val item = (shelfItems.getOrNull(col)?.takeUnless { it.isSeeAllCard() }
            ?: shelfItems.firstOrNull { !it.isSeeAllCard() })

        if (item != null) onItemFocused(newPos, item)
    }

    /**
     * Returns unfocused cards inside a shelf row back to default scale.
     */
    private fun resetUnfocusedCards(view: View) {
        // Only ShelfRowView children have cards to reset; any other view is ignored.
        val shelfRow = view as? ShelfRowView ?: return
        val grid = shelfRow.gridView
        for (j in 0 until grid.childCount) {
            val card = grid.getChildAt(j)
            if (!card.hasFocus()) {
                card.animate().cancel()
                card.scaleX = 1f
                card.scaleY = 1f
            }
        }
    }

    /**
     * Makes the target row opaque and the row below transparent at once, without animation, and
     * then focuses the card at the requested column.
     */
    fun requestPosterFocus(rowIndex: Int, column: Int, verticalGridView: VerticalGridView) {
        val curHolder = verticalGridView.findViewHolderForAdapterPosition(rowIndex) as? RowViewHolder
        if (curHolder != null) {
            curHolder.itemView.visibility = View.VISIBLE
            curHolder.itemView.animate().cancel()
            curHolder.itemView.alpha = 1f
        }

        val nextHolder = verticalGridView.findViewHolderForAdapterPosition(rowIndex + 1) as? RowViewHolder
        if (nextHolder != null) {
            nextHolder.itemView.visibility = View.VISIBLE
            nextHolder.itemView.animate().cancel()
            nextHolder.itemView.alpha = 0f
        }

        val adapter = curHolder?.shelf?.gridView?.adapter as? LumenCardAdapter ?: return
        if (adapter.itemCount == 0) return
        // The column is clamped to the card count, so column 10 in a 3-card shelf becomes 2.
        val safePosition = column.coerceIn(0, adapter.itemCount - 1)
        curHolder.shelf.gridView.selectedPosition = safePosition

        val posterHolder = curHolder.shelf.gridView.findViewHolderForAdapterPosition(safePosition)
        if (posterHolder != null && posterHolder.itemView.isFocusable) {
            posterHolder.itemView.requestFocus()
            return
        }
        // If the card is not laid out yet, focus is retried after the next layout pass, falling
        // back to the grid itself.
        curHolder.shelf.gridView.post {
            val vh = curHolder.shelf.gridView.findViewHolderForAdapterPosition(safePosition)
            if (vh != null && vh.itemView.isFocusable) vh.itemView.requestFocus()
            else curHolder.shelf.gridView.requestFocus()
        }
    }

    /**
     * The holder's view is the shelf itself, exposing its title and horizontal grid.
     */
    class RowViewHolder(val shelf: ShelfRowView) : RecyclerView.ViewHolder(shelf)
}
