/*
 * Shows a horizontal bar of genre text chips, where the "view all" label goes to its own callback
 * instead of onSelected. Click, focus and key listeners are set once per holder and read the genre
 * stored at bind time plus the current adapter position before calling the caller's lambdas. D-pad
 * down, and left or right at the ends of the bar, go to the caller. Chip colour and alpha depend
 * on selectedName and on which chip has focus. A focus change restyles the chip at once and the
 * rest of the visible bar on the next frame.
 */
package tv.lumen.browse.ui.browse.leanback

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.lumen.browse.R

class GenreChipAdapter(
    private val onFocused: (position: Int, genre: String) -> Unit,
    private val onSelected: (position: Int, genre: String) -> Unit,
    private val onViewAll: () -> Unit,
    private val onMoveDown: () -> Unit,
    private val onLeftEdge: () -> Unit,
    private val onRightEdge: () -> Unit = {},
) : ListAdapter<String, GenreChipAdapter.Holder>(GenreDiff) {

    // Assigning a new name rebinds just the chips whose text exactly equals the old or new name;
    // assigning the current value does nothing.
    var selectedName: String? = null
        set(name) {
            if (name == field) return
            val old = field
            field = name
            currentList.forEachIndexed { i, g ->
                if (g == old || g == name) notifyItemChanged(i)
            }
        }

    inner class Holder(private val chip: TextView) : RecyclerView.ViewHolder(chip) {
        /**
         * Set in bind, so listeners made once in init report the genre the recycled holder shows
         * now; while null, clicks, focus changes and OK keys are ignored.
         */
        private var boundGenre: String? = null

        init {
            chip.setOnClickListener {
                val g = boundGenre ?: return@setOnClickListener
                val pos = bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                if (g == SEE_ALL_LABEL) onViewAll() else onSelected(pos, g)
            }
            chip.setOnFocusChangeListener { v, has ->
                val pos = bindingAdapterPosition
                // Skips the event while the holder is detached from a position, or when the
                // position is past the end because the list just shrank.
                if (pos == RecyclerView.NO_POSITION || pos >= itemCount) return@setOnFocusChangeListener
                val g = boundGenre ?: return@setOnFocusChangeListener
                val rv = v.parent as? RecyclerView
                // Re-sync the styles of the whole bar on the next frame.
                v.post { refreshBarTabStyles(rv) }
                // When focus moves from one chip to another, the recycler still holds focus, so
                // the selected chip stays dimmed rather than flashing bright.
                val anyFocus = has || (rv?.hasFocus() == true)
                updateTabStyle(chip, g, has, anyFocus)
                if (has) onFocused(pos, g)
            }
            chip.setOnKeyListener { v, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // Returning true consumes the key; returning false lets the default focus search
                // move focus between chips inside the bar.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> { onMoveDown(); true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (bindingAdapterPosition == 0) { onLeftEdge(); true } else false
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (bindingAdapterPosition == itemCount - 1) {
                            onRightEdge()
                            true
                        } else {
                            false
                        }
                    }
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        val g = boundGenre ?: return@setOnKeyListener false
                        val pos = bindingAdapterPosition
                        if (pos == RecyclerView.NO_POSITION) false
                        else {
                            if (g == SEE_ALL_LABEL) onViewAll() else onSelected(pos, g)
                            true
                        }
                    }
                    else -> false
                }
            }
        }

        fun bind(genre: String) {
            boundGenre = genre
            chip.text = genre
            // Mark the chip of the current filter as selected; the view-all chip never is.
            val isCurrentFilter = genre != SEE_ALL_LABEL && genre.equals(selectedName, ignoreCase = true)
            chip.isSelected = isCurrentFilter
            val rv = chip.parent as? RecyclerView
            updateTabStyle(chip, genre, chip.hasFocus(), chip.hasFocus() || (rv?.hasFocus() == true))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_genre_tab_text, parent, false) as TextView
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(getItem(position))
    }

    fun requestFocusAt(recycler: RecyclerView, position: Int) {
        // Clamps into range: with 5 items, position 9 becomes 4, and an empty list gives 0.
        val target = position.coerceIn(0, maxOf(0, itemCount - 1))
        // Setting selectedPosition makes the grid scroll to the target. The post waits for layout;
        // if no focusable holder exists by then, the grid itself takes focus.
        if (recycler is HorizontalGridView) {
            recycler.selectedPosition = target
            recycler.post {
                val vh = recycler.findViewHolderForAdapterPosition(target)
                if (vh != null && vh.itemView.isFocusable) {
                    vh.itemView.requestFocus()
                } else {
                    recycler.requestFocus()
                }
            }
        } else {
            // If the target holder is still not attached after the posted layout, focus is left
            // unchanged.
            recycler.scrollToPosition(target)
            recycler.post {
                recycler.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()
            }
        }
    }

    /** Re-apply tab text colours and alpha to every visible chip in the bar. */
    private fun refreshBarTabStyles(rv: RecyclerView?) {
        rv ?: return
        val inBar = rv.hasFocus()
        for (i in 0 until rv.childCount) {
            val chip = rv.getChildAt(i) as? TextView ?: continue
            // The genre is read back from the chip text, because only the views are at hand here.
            val g = chip.text?.toString() ?: ""
            updateTabStyle(chip, g, chip.hasFocus(), inBar)
        }
    }

    private fun updateTabStyle(chip: TextView, genre: String, focused: Boolean, anyChipFocused: Boolean) {
        val isSel = genre.equals(selectedName, ignoreCase = true)
        // The selected tab is only emphasized while no tab in the bar holds focus.
        val emphasize = focused || (isSel && !anyChipFocused)
        chip.setTextColor(if (emphasize) Color.WHITE else 0xFF767A86.toInt())
        chip.alpha = if (emphasize) 1f else 0.9f
    }

    private object GenreDiff : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(a: String, b: String) = a == b
        override fun areContentsTheSame(a: String, b: String) = a == b
    }

    companion object {
        const val SEE_ALL_LABEL = "view all"
    }
}
