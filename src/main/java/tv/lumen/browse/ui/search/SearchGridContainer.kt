/*
 * Six-column leanback grid for search results that centres the selected row and draws a scaled or
 * focused poster above its neighbours. The Compose host calls bind with items, whether content may
 * take focus, and a focus token and index. The adapter list is swapped only when item ids change,
 * and focus moves only for a new positive token. Adapter events reach the host through the
 * callback fields.
 */
package tv.lumen.browse.ui.search

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.VerticalGridView
import tv.lumen.browse.data.CatalogItem

internal class SearchGridContainer(context: Context) : VerticalGridView(context) {

  companion object {
    const val COLUMNS = 6
  }

  private var lastFocusToken = 0
  var onFocused: (Int, CatalogItem) -> Unit = { _, _ -> }
  var onClicked: (CatalogItem) -> Unit = {}
  var onLeftEdge: () -> Unit = {}

  /**
   * The adapter lambdas read the fields at call time, so callbacks the host reassigns later still
   * take effect.
   */
  private val gridAdapter = SearchPosterAdapter(
    onFocused = { index, item -> onFocused(index, item) },
    onClicked = { onClicked(it) },
    onLeftEdge = { onLeftEdge() },
  )
  private var lastIds: List<String> = emptyList()

  init {
    val density = resources.displayMetrics.density
    setNumColumns(COLUMNS)
    horizontalSpacing = (6 * density).toInt()
    verticalSpacing = (10 * density).toInt()
    setHasFixedSize(true)
    itemAnimator = null
    clipChildren = false
    clipToPadding = false
    // Needed for getChildDrawingOrder to be consulted; unclipped children let scaled posters
    // overflow their cells and the padding.
    isChildrenDrawingOrderEnabled = true
    overScrollMode = View.OVER_SCROLL_NEVER
    setItemViewCacheSize(24)
    descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    isFocusable = false
    windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
    setWindowAlignmentOffsetPercent(50f)
    setItemAlignmentOffsetPercent(50f)
    windowAlignmentOffset = 0
    itemAlignmentOffset = 0
    val hPad = (10 * density).toInt()
    val vPad = (16 * density).toInt()
    setPaddingRelative(hPad, vPad, hPad, (28 * density).toInt())
    adapter = gridAdapter
  }

  override fun getChildDrawingOrder(childCount: Int, i: Int): Int {
    if (!isChildrenDrawingOrderEnabled) return super.getChildDrawingOrder(childCount, i)
    // Draw the scaled-up (or else the focused) child last so it sits above its neighbours.
    var focusedIdx = -1
    // Scales at or below 1.001 count as unscaled, so rounding noise does not pick a child.
    var biggest = 1.001f
    for (c in 0 until childCount) {
      val child = getChildAt(c)
      if (child.scaleX > biggest) {
        biggest = child.scaleX
        focusedIdx = c
      }
    }
    if (focusedIdx < 0) {
      val focused = focusedChild ?: return super.getChildDrawingOrder(childCount, i)
      focusedIdx = indexOfChild(focused)
    }
    if (focusedIdx < 0) return super.getChildDrawingOrder(childCount, i)
    if (i == childCount - 1) return focusedIdx
    // Shifts the rest down one slot: with 5 children and index 2 the drawing order is 0, 1, 3, 4,
    // 2.
    return if (i >= focusedIdx) i + 1 else i
  }

  fun bind(
    items: List<CatalogItem>,
    contentActive: Boolean,
    focusRequestToken: Int,
    focusRequestIndex: Int,
  ) {
    descendantFocusability =
      if (contentActive) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS

    val ids = items.map { it.id }
    if (ids != lastIds) {
      lastIds = ids
      gridAdapter.setItems(items)
      if (items.isNotEmpty()) setSelectedPosition(0)
    }

    // Each token is acted on once; while content is inactive it is still recorded, so later
    // activation does not replay it. Index 9 with 4 items focuses position 3.
    if (focusRequestToken != lastFocusToken && focusRequestToken > 0) {
      lastFocusToken = focusRequestToken
      if (contentActive && items.isNotEmpty()) {
        focusPosition(focusRequestIndex.coerceIn(0, items.lastIndex))
      }
    } else if (!contentActive) {
      lastFocusToken = focusRequestToken
    }
  }

  private fun focusPosition(position: Int) {
    // Nothing may take focus while descendants are blocked.
    if (descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) return
    setSelectedPosition(position)
    findViewHolderForAdapterPosition(position)?.itemView?.let { view ->
      if (view.isFocusable) {
        view.requestFocus()
        return
      }
    }
    // If the holder is not laid out or not focusable yet, retry from a posted runnable, falling
    // back to focusing the grid itself.
    post {
      if (descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) return@post
      val view = findViewHolderForAdapterPosition(position)?.itemView
      if (view?.isFocusable == true) view.requestFocus() else requestFocus()
    }
  }
}
