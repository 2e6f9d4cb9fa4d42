/*
 * Shows genre strings as focusable TextView chips in a GridLayoutManager grid and reports the
 * picked genre through onPick. Each holder sets its click, focus and key listeners once, when it
 * is created, and reads the genre from its last bind, so a recycled chip reports its current item.
 * When a chip gains focus it is recolored and centered vertically with scrollGridItemVisible.
 * D-pad keys work out a target adapter position from the span count and move focus with
 * requestFocusAt, which scrolls first and focuses after the next layout.
 */
package tv.lumen.browse.ui.browse.leanback

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.lumen.browse.R

/**
 * Left-to-right genre chip grid.
 */
class AllGenresChipAdapter(
    private val onPick: (String) -> Unit,
) : ListAdapter<String, AllGenresChipAdapter.Holder>(Diff) {

    inner class Holder(private val chip: TextView) : RecyclerView.ViewHolder(chip) {
        /**
         * Stays null until the first bind, so a click before then does nothing.
         */
        private var boundGenre: String? = null

        init {
            chip.setOnClickListener {
                val genre = boundGenre ?: return@setOnClickListener
                onPick(genre)
            }
            chip.setOnFocusChangeListener { v, hasFocus ->
                chip.isSelected = hasFocus
                chip.setTextColor(
                    if (hasFocus) Color.BLACK else Color.WHITE,
                )
                TvFocusEffects.onChipFocusChanged(v, hasFocus)
                if (hasFocus) {
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        (v.parent as? RecyclerView)?.apply {
                            // Stopping any running scroll first keeps a fling from working against
                            // the instant centering.
                            stopScroll()
                            scrollGridItemVisible(pos, instant = true)
                        }
                    }
                }
            }
            chip.setOnKeyListener { v, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val rv = v.parent as? RecyclerView ?: return@setOnKeyListener false
                val lm = rv.layoutManager as? GridLayoutManager
                    ?: return@setOnKeyListener false
                val spanCount = lm.spanCount
                val pos = bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnKeyListener false
                // Moves within the grid without wrapping. With spanCount 4 and pos 7, RIGHT gives
                // 8, but 8 % 4 == 0 starts a new row, so it gives -1; LEFT gives 6; UP gives 3;
                // DOWN gives 11 only if 11 < itemCount.
                val target = when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        val next = pos + 1
                        if (next < itemCount && next % spanCount != 0) next else -1
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT ->
                        if (pos % spanCount != 0) pos - 1 else -1
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val down = pos + spanCount
                        if (down < itemCount) down else -1
                    }
                    KeyEvent.KEYCODE_DPAD_UP ->
                        if (pos >= spanCount) pos - spanCount else -1
                    else -> return@setOnKeyListener false
                }
                // At a grid edge, or for another key, the event is returned unconsumed so other
                // handlers can deal with it.
                if (target < 0) return@setOnKeyListener false
                requestFocusAt(rv, target)
                true
            }
        }

        fun bind(genre: String) {
            boundGenre = genre
            chip.text = genre
            // Color follows the current focus, because a recycled chip can still hold focus while
            // it is rebound.
            chip.setTextColor(if (chip.hasFocus()) Color.BLACK else Color.WHITE)
            val horizontalGap = chip.resources.getDimensionPixelSize(R.dimen.all_genre_chip_gap_h)
            val rowGap = chip.resources.getDimensionPixelSize(R.dimen.all_genre_chip_row_gap)
            // Existing grid params are reused, or new ones are made; width and margins are set
            // again on every bind.
            val lp = chip.layoutParams as? GridLayoutManager.LayoutParams
                ?: GridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.bottomMargin = rowGap
            lp.rightMargin = horizontalGap
            chip.layoutParams = lp
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val chip = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_all_genre_grid_chip, parent, false) as TextView
        return Holder(chip)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(getItem(position))
    }

    fun requestFocusAt(recycler: RecyclerView, position: Int) {
        // Clamped into the list range; on an empty list this gives 0.
        val safe = position.coerceIn(0, (itemCount - 1).coerceAtLeast(0))
        recycler.stopScroll()
        recycler.scrollGridItemVisible(safe, instant = true)
        // Posted so the view is looked up after the scroll's layout; if it is still not attached,
        // the code scrolls to it and tries once more on the next frame, and otherwise focus does
        // not move.
        recycler.post {
            val vh = recycler.findViewHolderForAdapterPosition(safe)
            vh?.itemView?.requestFocus() ?: run {
                recycler.scrollToPosition(safe)
                recycler.post {
                    recycler.scrollGridItemVisible(safe, instant = true)
                    recycler.findViewHolderForAdapterPosition(safe)?.itemView?.requestFocus()
                }
            }
        }
    }

    private object Diff : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(a: String, b: String) = a == b
        override fun areContentsTheSame(a: String, b: String) = a == b
    }
}
