/*
 * Drives a horizontal row of circular catalog posters and handles D-pad navigation inside it. A
 * ListAdapter diffs submitted lists, and each Holder binds one item, wiring click, focus and key
 * listeners to the four constructor callbacks. Left and Right scroll the parent's
 * LinearLayoutManager to a computed anchor, then post a focus request so the target holder exists
 * after layout. Left on the first circle and Down are handed back to the caller. requestFocusAt
 * moves focus into the row from outside.
 */
package tv.lumen.browse.ui.browse.leanback

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.lumen.browse.R
import tv.lumen.browse.data.CatalogItem

class HeroCircleAdapter(
    private val onFocused: (position: Int, item: CatalogItem) -> Unit,
    private val onClicked: (item: CatalogItem) -> Unit,
    private val onMoveDown: () -> Unit,
    private val onLeftEdge: () -> Unit
) : ListAdapter<CatalogItem, HeroCircleAdapter.Holder>(HeroDiff) {

    /**
     * Items are the same when their ids match, so an edited item is rebound in place; contents
     * compare with equals, so any difference equals notices rebinds the holder.
     */
    private object HeroDiff : DiffUtil.ItemCallback<CatalogItem>() {
        override fun areItemsTheSame(a: CatalogItem, b: CatalogItem): Boolean = a.id == b.id
        override fun areContentsTheSame(a: CatalogItem, b: CatalogItem): Boolean = a == b
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = view.findViewById(R.id.circle_image)

        fun bind(item: CatalogItem) {
            // Strip any focus-scale transform left on a recycled view before rebinding.
            itemView.scaleX = 1f
            itemView.scaleY = 1f

            BrowseImageLoader.loadCircle(image, item)
            itemView.setOnClickListener { onClicked(item) }
            itemView.setOnFocusChangeListener { v, hasFocus ->
                // Apply the poster focus effect and report the focused position.
                TvFocusEffects.onPosterFocusChanged(v, image, hasFocus)
                if (hasFocus) {
                    // The position is checked against itemCount because a focused holder can
                    // outlive its slot during a list update; a stale or NO_POSITION index is never
                    // reported.
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION && pos < itemCount) {
                        onFocused(pos, item)
                    }
                }
            }
            itemView.setOnKeyListener { v, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val pos = bindingAdapterPosition
                val recycler = v.parent as? RecyclerView
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        when {
                            // On the first circle, Left leaves the row through onLeftEdge instead
                            // of letting the system search for a view.
                            pos == 0 -> {
                                onLeftEdge()
                                true
                            }
                            recycler != null && pos > 0 -> {
                                val targetPos = pos - 1
                                val lm = recycler.layoutManager as? LinearLayoutManager
                                // The anchor puts the target about four slots from the start,
                                // clamped so the last five circles stay filled: pos 10 of 20 gives
                                // 6 within 0..15, pos 2 gives 0, and with 3 items the upper bound
                                // is 0.
                                val anchor = (pos - 4).coerceIn(
                                    0,
                                    (itemCount - 5).coerceAtLeast(0)
                                )
                                lm?.scrollToPositionWithOffset(anchor, 0)
                                // Posting waits for the scroll's layout pass; before it, an
                                // off-screen target has no holder and the lookup returns null.
                                recycler.post {
                                    recycler.findViewHolderForAdapterPosition(targetPos)?.itemView?.requestFocus()
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (recycler != null) {
                            // The last item and NO_POSITION both fail this range, yet the key is
                            // still consumed below, so focus cannot escape past the row's end.
                            if (pos in 0 until itemCount - 1) {
                                val targetPos = pos + 1
                                val lm = recycler.layoutManager as? LinearLayoutManager
                                // Right anchors two slots back instead of four: pos 10 of 20 gives
                                // 8, pos 1 gives 0.
                                val anchor = (pos - 2).coerceIn(
                                    0,
                                    (itemCount - 5).coerceAtLeast(0)
                                )
                                lm?.scrollToPositionWithOffset(anchor, 0)
                                recycler.post {
                                    recycler.findViewHolderForAdapterPosition(targetPos)?.itemView?.requestFocus()
                                }
                            }
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        onMoveDown()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hero_circle, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(getItem(position))

    /** Moves focus onto the circle at [position], clamped to the list bounds. */
    fun requestFocusAt(recycler: RecyclerView, position: Int) {
        // With an empty list the upper bound is 0, so clamped is 0.
        val clamped = position.coerceIn(0, (itemCount - 1).coerceAtLeast(0))
        if (recycler is HorizontalGridView) {
            // A HorizontalGridView moves selection through its own API; if the posted holder is
            // missing or not focusable, the grid itself takes focus.
            recycler.setSelectedPosition(clamped)
            recycler.post {
                val holder = recycler.findViewHolderForAdapterPosition(clamped)
                if (holder != null && holder.itemView.isFocusable) {
                    holder.itemView.requestFocus()
                } else {
                    recycler.requestFocus()
                }
            }
            return
        }
        recycler.scrollToPosition(clamped)
        recycler.post {
            recycler.findViewHolderForAdapterPosition(clamped)?.itemView?.requestFocus()
        }
    }
}
