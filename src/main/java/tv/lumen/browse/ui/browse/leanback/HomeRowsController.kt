/*
 * Sets up a single-column leanback grid of shelf rows that pins the selected row to the top edge,
 * and tells the row adapter whenever a row is selected. Rows come in through submitList, which
 * applies the adapter's remembered selection on the next pass of the grid's message queue.
 * requestFocusAt selects a row and then asks the adapter to focus a poster in it. If that row is
 * not bound yet, the request waits for the next pass. The scroll checks look at the outer grid and
 * at the attached ShelfRowView children.
 */
package tv.lumen.browse.ui.browse.leanback

import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRow

class HomeRowsController(
  private val grid: VerticalGridView,
  private val popupFocus: Boolean = false,
  private val onItemFocused: (rowIndex: Int, item: CatalogItem) -> Unit,
  private val onOpenItem: (CatalogItem) -> Unit,
  private val onSeeAll: (CatalogRow) -> Unit,
  private val onLeftEdge: () -> Unit,
) {

  val adapter = LumenRowAdapter(
    popupFocus = popupFocus,
    onItemFocused = onItemFocused,
    onOpenItem = onOpenItem,
    onSeeAll = onSeeAll,
    onLeftEdge = onLeftEdge,
  )

  init {
    grid.setNumColumns(1)
    grid.setHasFixedSize(true)
    grid.focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ALIGNED
    // Low-edge window alignment with zero offsets, together with a zero item offset, lines the
    // selected row's top up with the grid's top.
    grid.windowAlignment = BaseGridView.WINDOW_ALIGN_LOW_EDGE
    grid.windowAlignmentOffset = 0
    grid.windowAlignmentOffsetPercent = BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED
    grid.itemAlignmentOffset = 0
    grid.itemAlignmentOffsetPercent = BaseGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED
    // With no item animator, row updates take effect without change animations.
    grid.setItemAnimator(null)
    grid.setClipToPadding(false)
    grid.setClipChildren(false)
    grid.setItemViewCacheSize(4)
    grid.adapter = adapter
    grid.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
      override fun onChildViewHolderSelected(
        parent: RecyclerView,
        child: RecyclerView.ViewHolder?,
        position: Int,
        subposition: Int,
      ) {
        // Selection with no position is dropped, so the adapter never gets -1.
        if (position == RecyclerView.NO_POSITION) return
        adapter.onRowSelected(position, grid, child as? LumenRowAdapter.RowViewHolder)
      }
    })
  }

  /**
   * selectedPosition is -1 when nothing is selected, and this reports that as row 0.
   */
  fun getFocusedRowIndex(): Int = grid.selectedPosition.coerceAtLeast(0)

  fun isAnimating(): Boolean = grid.scrollState != RecyclerView.SCROLL_STATE_IDLE

  /** Any in-flight scroll of the grid or its horizontal shelves. */
  fun isScrolling(): Boolean {
    if (grid.scrollState != RecyclerView.SCROLL_STATE_IDLE) return true
    // Only rows currently attached as children are checked, and child views of other types are
    // skipped.
    for (i in 0 until grid.childCount) {
      val row = grid.getChildAt(i) as? ShelfRowView ?: continue
      if (row.gridView.scrollState != RecyclerView.SCROLL_STATE_IDLE) return true
    }
    return false
  }

  fun columnFor(rowIndex: Int): Int = adapter.columnFor(rowIndex)

  fun clearColumns() {
    adapter.clearColumns()
  }

  fun submitList(rows: List<CatalogRow>, onDone: (() -> Unit)? = null) {
    adapter.setRows(rows)
    // The posted block runs after setRows, and onDone is called only once the selection has been
    // applied.
    grid.post {
      syncLayout()
      onDone?.invoke()
    }
  }

  fun syncLayout() {
    if (adapter.itemCount == 0) return
    // A remembered position of 7 with 5 rows is clamped to row 4.
    val position = adapter.selectedPosition.coerceIn(0, adapter.itemCount - 1)
    grid.selectedPosition = position
  }

  fun requestFocusAt(rowIndex: Int, column: Int, preferFirst: Boolean = false) {
    if (adapter.itemCount == 0) return
    val position = rowIndex.coerceIn(0, adapter.itemCount - 1)
    // preferFirst forces column 0, and negative columns clamp to 0.
    val col = if (preferFirst) 0 else column.coerceAtLeast(0)
    grid.selectedPosition = position
    val vh = grid.findViewHolderForAdapterPosition(position) as? LumenRowAdapter.RowViewHolder
    if (vh != null) {
      adapter.requestPosterFocus(position, col, grid)
    } else {
      // The row has no bound view holder yet, so the focus request is deferred to give the grid a
      // pass to lay out the newly selected row.
      grid.post {
        adapter.requestPosterFocus(position, col, grid)
      }
    }
  }
}
