package tv.lumen.browse.ui.browse.leanback

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import tv.lumen.browse.R
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.databinding.FragmentBrowseTabBinding

class NativeHeroShelfView(
    context: Context,
    private val scope: CoroutineScope,
) : FrameLayout(context) {

    /** Invoked when a poster becomes focused. */
    var onFocusedItem: (CatalogItem) -> Unit = {}
    var onOpenItem: (CatalogItem) -> Unit = {}
    var onBack: (() -> Unit)? = null
    /** Invoked when the inline clear pill is clicked. */
    var onClearAction: (() -> Unit)? = null
    var onOpenSidebar: () -> Unit = {}

    /**
     * The binding is inflated unattached and added in init with MATCH_PARENT bounds.
     */
    private val binding = FragmentBrowseTabBinding.inflate(LayoutInflater.from(context), this, false)

    private var currentRowId: String = ""
    private var lastIds: List<String> = emptyList()
    private var initialFocusDone = false
    private var lastActive = false
    private var lastHasBack = false
    private var lastClearLabel: String? = null
    private var lastTitle: String = ""
    private var lastHeroItemId: String? = null
    private var lastSynopsis: String? = null
    private var heroFadeGeneration = 0
    /** False until the hero has been populated at least once. Decides between a plain
     *  fade-in and a cross-fade in [bindHero]. */
    private var heroTextShown = false
    private var currentHeroItem: CatalogItem? = null

    private val focusController: BrowseFocusController
    private val homeRows: HomeRowsController

    // Inline header (row title + clear pill) shown when a clear label is present.
    private val headerTitle: TextView
    private val clearPill: TextView
    private val headerOverlay: LinearLayout
    private val backBtn: FrameLayout

    // Start-edge rail holding the back button, kept outside the shelf's focus chain.
    private val backRail: FrameLayout

    /** With a back action available, Back is consumed on DOWN and fires [onBack] on UP. */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // While a back action exists, DOWN is consumed so no child reacts to it, and onBack fires
        // once on UP. Without a back action the key is dispatched normally.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK && lastHasBack) {
            if (event.action == KeyEvent.ACTION_DOWN) return true
            if (event.action == KeyEvent.ACTION_UP) {
                onBack?.invoke()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** Disables clipping on every ancestor up to and including the hosting ComposeView. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        var ancestor: ViewParent? = parent
        while (ancestor is ViewGroup) {
            ancestor.clipChildren = false
            ancestor.clipToPadding = false
            // Clipping is turned off from the direct parent upward. It stops after the first
            // ancestor whose class name contains "ComposeView"; ancestors above that keep their
            // clipping.
            if (ancestor.javaClass.name.contains("ComposeView")) break
            ancestor = ancestor.parent
        }
    }

    init {
        clipChildren = false
        clipToPadding = false
        // Root is not focusable; focus enters via descendants.
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        addView(binding.root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Let the hero and shelf rows draw outside their bounds.
        val noClip = binding.root
        noClip.clipChildren = false
        noClip.clipToPadding = false
        binding.heroMeta.clipChildren = false
        binding.heroMeta.clipToPadding = false
        binding.shelfContainer.clipChildren = false
        binding.shelfContainer.clipToPadding = false
        binding.shelfRows.clipChildren = false
        binding.shelfRows.clipToPadding = false

        binding.heroCircles.visibility = View.GONE
        binding.genresContainer.visibility = View.GONE
        binding.heroMask.background = HeroOnstreamMaskDrawable()

        focusController = BrowseFocusController(
            scope = scope,
            isScrolling = { homeRows.isScrolling() },
            onHeroItem = { item ->
                bindHero(item)
                onFocusedItem(item)
            },
        )

        homeRows = HomeRowsController(
            grid = binding.shelfRows,
            onItemFocused = { _, item ->
                focusController.onFocused(item)
            },
            onOpenItem = { item ->
                val resolved = focusController.itemForOpen(item)
                // Open directly only when a synopsis and a non-"TV" runtime are known;
                // otherwise enrich first and fall back to the resolved item on failure.
                val hasRuntime = resolved.runtime.isNotBlank() && !resolved.runtime.equals("TV", ignoreCase = true)
                if (resolved.synopsis.isNotBlank() && hasRuntime) {
                    onOpenItem(resolved)
                } else {
                    scope.launch {
                        // Enrichment is called with the original item, and any failure but
                        // cancellation falls back to the resolved one.
                        val enriched = runCatching {
                            CatalogRepository.enrich(item)
                        }.getOrElse { if (it is CancellationException) throw it else resolved }
                        onOpenItem(enriched)
                    }
                }
            },
            onSeeAll = { },
            onLeftEdge = {
                // LEFT off the shelf edge goes to the back button when there is one.
                if (lastHasBack) focusBackButton() else onOpenSidebar()
            },
        )

        // UP parks on the clear pill if shown, else on the back button. DOWN is swallowed.
        binding.shelfContainer.onRowUp = { _ ->
            if (!lastClearLabel.isNullOrBlank()) focusClearPill()
            else if (lastHasBack) focusBackButton()
            // UP is always consumed, even when neither the pill nor the back button exists, so
            // focus cannot leave the shelf upward.
            true
        }
        // Returning true keeps DOWN from moving focus out of the single shelf row.
        binding.shelfContainer.onRowDown = { _ -> true }

        val dm = context.resources.displayMetrics
        val density = dm.density
        val titleTypeface = ResourcesCompat.getFont(context, R.font.outfit_bold)
            ?: Typeface.DEFAULT_BOLD
        val pillTypeface = ResourcesCompat.getFont(context, R.font.outfit_semibold)
            ?: Typeface.DEFAULT_BOLD
        headerTitle = TextView(context).apply {
            setTextColor(context.getColor(R.color.lumen_text_primary))
            textSize = 20f
            letterSpacing = -0.03f
            typeface = titleTypeface
            includeFontPadding = false
        }
        clearPill = TextView(context).apply {
            textSize = 11f
            typeface = pillTypeface
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            val padH = (12 * density).toInt()
            setPadding(padH, 0, padH, 0)
            defaultFocusHighlightEnabled = false
            isFocusable = false
            isFocusableInTouchMode = false
            applyClearPillStyle(this, false, density)
        }
        headerOverlay = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Hidden until bind() receives a clear label.
            visibility = View.GONE
            addView(headerTitle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(clearPill, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (26 * density).toInt()).apply {
                marginStart = (12 * density).toInt()
            })
        }
        addView(headerOverlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.START or Gravity.BOTTOM
            marginStart = context.resources.getDimensionPixelSize(R.dimen.row_title_start)
            bottomMargin = (179 * density).toInt()
        })
        // Restyle on focus change; the pill is only focusable while focused.
        clearPill.setOnFocusChangeListener { v, hasFocus ->
            val pill = v as TextView
            applyClearPillStyle(pill, hasFocus, density)
            // Losing focus revokes focusability, so directional focus search from the shelf cannot
            // land on the pill. Only focusClearPill grants it again.
            if (!hasFocus) {
                pill.isFocusable = false
                pill.isFocusableInTouchMode = false
            }
        }
        clearPill.setOnClickListener { onClearAction?.invoke() }
        clearPill.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (lastHasBack) focusBackButton()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    focusShelf(homeRows.columnFor(0))
                    true
                }
                // Swallow RIGHT so focus stays on the pill.
                KeyEvent.KEYCODE_DPAD_RIGHT -> true
                else -> false
            }
        }

        // Back rail: a start-edge FrameLayout holding just the back button.
        // Hidden by default; bind() reveals it when a back action is available.
        val railWidth = (72 * density).toInt()
        val backBtnSize = (30 * density).toInt()
        backBtn = FrameLayout(context).apply {
            defaultFocusHighlightEnabled = false
            isFocusable = false
            isFocusableInTouchMode = false
            val icon = ImageView(context).apply {
                setImageResource(R.drawable.ic_back_circle)
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            }
            addView(icon)
            // Focus ring overlay following the parent's state.
            val ring = View(context).apply {
                setBackgroundResource(R.drawable.bg_back_circle_focus_selector)
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                isDuplicateParentStateEnabled = true
                isClickable = false
                isFocusable = false
            }
            addView(ring)
            // Only focusable while focused.
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    // Same rule as the clear pill: only focusBackButton makes this button
                    // focusable, and it loses that on blur.
                    v.isFocusable = false
                    v.isFocusableInTouchMode = false
                }
            }
            setOnClickListener { onBack?.invoke() }
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    // Swallow the edges so focus stays on back.
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> { true }
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Clear pill if present, else the shelf.
                        if (!lastClearLabel.isNullOrBlank()) focusClearPill()
                        else focusShelf(homeRows.columnFor(0))
                        true
                    }
                    else -> false
                }
            }
        }
        backRail = FrameLayout(context).apply {
            setBackgroundColor(context.getColor(R.color.lumen_background))
            visibility = View.GONE
            val lp = FrameLayout.LayoutParams(backBtnSize, backBtnSize).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                topMargin = (89 * density).toInt()
            }
            addView(backBtn, lp)
        }
        addView(backRail, FrameLayout.LayoutParams(railWidth, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            // Negative start margin places the rail just outside the start edge.
            marginStart = -railWidth
        })
    }

    private fun applyClearPillStyle(pill: TextView, hasFocus: Boolean, density: Float) {
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 10f * density
            if (hasFocus) {
                setColor(0xFFFFFFFF.toInt())
                // The stroke width is truncated and floored at 1 px. For example, density 1.0
                // gives 1.5 → 1 px, and density 2.0 gives 3 px.
                val s = (1.5f * density).toInt().coerceAtLeast(1)
                setStroke(s, 0xFFFFFFFF.toInt())
            } else {
                setColor(0x1AFFFFFF) // white @ ~0.10
                val s = (1f * density).toInt().coerceAtLeast(1)
                setStroke(s, 0x38FFFFFF) // white @ 0.22
            }
        }
        pill.background = bg
        pill.setTextColor(if (hasFocus) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
    }

    /** Makes the clear pill focusable and focuses it while content is active. */
    private fun focusClearPill() {
        // Focus is never moved onto the pill while content is inactive.
        if (!lastActive) return
        clearPill.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    /** Makes the back button focusable and focuses it while content is active. */
    private fun focusBackButton() {
        if (!lastActive) return
        backBtn.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    /** Focuses the shelf card at [column] in row 0; no-op if inactive or the shelf is empty. */
    private fun focusShelf(column: Int) {
        if (!lastActive) return
        // With no items there is no card to focus, and the pill and back button keep their current
        // focusability.
        if (homeRows.adapter.itemCount == 0) return
        clearPill.let { it.isFocusable = false; it.isFocusableInTouchMode = false }
        backBtn.let { it.isFocusable = false; it.isFocusableInTouchMode = false }
        // preferFirst = false keeps the given column rather than jumping back to the first card.
        homeRows.requestFocusAt(0, column, preferFirst = false)
    }

    /**
     * Cancels pending focus jobs in the focus controller.
     */
    fun dispose() {
        focusController.cancel()
    }

    /** Binds the row and header chrome. Default focus is placed on the first shelf card
     *  once per row id. */
    fun bind(
        rowId: String,
        rowTitle: String,
        items: List<CatalogItem>,
        contentActive: Boolean,
        hasBack: Boolean,
        clearLabel: String?,
    ) {
        // A different row id resets the id list, the one-time initial focus, the hero state,
        // remembered columns and pending focus jobs.
        val firstMount = rowId != currentRowId
        if (firstMount) {
            currentRowId = rowId
            // Clearing lastIds forces a re-submit on a row change, even when the new row has the
            // same item ids.
            lastIds = emptyList<String>()
            initialFocusDone = false
            // New row: forget hero and focus state.
            lastHeroItemId = null
            currentHeroItem = null
            lastSynopsis = null
            heroTextShown = false
            homeRows.clearColumns()
            // Drop pending focus jobs from the previous row.
            focusController.cancel()
        }

        if (hasBack != lastHasBack) {
            lastHasBack = hasBack
            backRail.visibility = if (hasBack) View.VISIBLE else View.GONE
        }

        // The header shows only when a clear label is present.
        if (clearLabel != lastClearLabel || rowTitle != lastTitle) {
            lastClearLabel = clearLabel
            lastTitle = rowTitle
            val show = !clearLabel.isNullOrBlank()
            headerOverlay.visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                headerTitle.text = rowTitle
                clearPill.text = clearLabel
            }
        }

        // Block focus into the shelf while content is inactive.
        val shelfFocusability = if (contentActive) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
        if (binding.shelfContainer.descendantFocusability != shelfFocusability) {
            binding.shelfContainer.descendantFocusability = shelfFocusability
        }
        if (!contentActive) {
            clearPill.isFocusable = false
            backBtn.isFocusable = false
        }

        // becameActive must be computed before lastActive is overwritten, or an inactive-to-active
        // switch would never be seen.
        val becameActive = contentActive && !lastActive
        lastActive = contentActive

        // Re-submit only when the item ids change.
        val newIds = items.map { it.id }
        // Ids are compared as ordered lists, so reordering forces a re-submit. Changed content
        // under the same ids does not.
        if (newIds != lastIds) {
            lastIds = newIds
            // With the inline header shown, the row's own title is hidden.
            val effectiveTitle = if (!clearLabel.isNullOrBlank()) "" else rowTitle
            val row = CatalogRow(id = rowId, title = effectiveTitle, items = items)
            homeRows.submitList(listOf(row)) {
                // Re-apply the hide after the holder rebind.
                if (!clearLabel.isNullOrBlank()) {
                    (binding.shelfRows.getChildAt(0) as? ShelfRowView)?.titleView?.visibility = View.INVISIBLE
                }
                // This callback captures contentActive and items from this bind call, not from any
                // later one.
                if (contentActive && items.isNotEmpty() && !initialFocusDone) {
                    initialFocusDone = true
                    items.firstOrNull()?.let { bindHero(it); focusController.onFocused(it) }
                    // Posting lets the submitted row lay out before a card is asked to take focus.
                    binding.shelfContainer.post { focusShelf(0) }
                }
            }
            // Warm the hero backdrops of the first items shortly after submission.
            val prefetchableItems = items.take(10)
            if (prefetchableItems.isNotEmpty()) {
                postDelayed({
                    CatalogRepository.prefetchHeroBackdrops(context.applicationContext, prefetchableItems)
                }, 300)
            }
        } else if (becameActive && items.isNotEmpty()) {
            // Same items, content just became active: the submit callback won't run, so
            // place focus here.
            if (!initialFocusDone) {
                initialFocusDone = true
                items.firstOrNull()?.let { bindHero(it); focusController.onFocused(it) }
                binding.shelfContainer.post { focusShelf(0) }
            } else {
                // Focus was already placed once for this row, so it returns to the column the row
                // last remembered instead of column 0.
                binding.shelfContainer.post { focusShelf(homeRows.columnFor(0)) }
            }
        }
    }

    private fun bindHero(item: CatalogItem) {
        val idChanged = lastHeroItemId != item.id
        lastHeroItemId = item.id
        currentHeroItem = item
        // Same id: content is updated in place with no fade, and the generation stays unchanged.
        if (!idChanged) {
            // Same id, possibly updated content: apply in place without animating.
            applyHeroText(idChanged, item)
            if (binding.heroBackdrop.drawable == null && item.backdropUrl.isNotBlank()) {
                // A same-id re-bind reads the generation without bumping it. A later id change
                // still invalidates this backdrop callback, but a fade already running for this id
                // keeps going.
                val gen = heroFadeGeneration
                BrowseImageLoader.loadBackdrop(binding.heroBackdrop, item) {
                    if (gen != heroFadeGeneration) return@loadBackdrop
                    binding.heroBackdrop.animate().alpha(1f).setDuration(300).start()
                }
            }
            heroTextShown = true
            return
        }

        // Bumping the generation makes every pending fade-in and backdrop callback from an earlier
        // bind stale. startFadeIn and both loadBackdrop callbacks compare against this value and
        // drop out if it has moved on.
        val gen = ++heroFadeGeneration
        // Cancel any in-flight animation.
        binding.heroTitle.animate().cancel()
        binding.heroMetaRow.animate().cancel()
        binding.heroSynopsis.animate().cancel()
        binding.heroWatchContainer.animate().cancel()
        binding.heroBackdrop.animate().cancel()

        val decel = DecelerateInterpolator()

        // First show: fade in only. Later id changes: fade out, then swap and fade in.
        if (!heroTextShown) {
            startFadeIn(gen, item, decel, idChanged)
            return
        }

        binding.heroTitle.animate().alpha(0f).setDuration(300).setInterpolator(decel).start()
        binding.heroMetaRow.animate().alpha(0f).setDuration(300).setInterpolator(decel).start()
        binding.heroSynopsis.animate().alpha(0f).setDuration(300).setInterpolator(decel).start()
        // Watch-progress chrome only fades if currently visible.
        if (binding.heroWatchContainer.visibility == View.VISIBLE) {
            binding.heroWatchContainer.animate().alpha(0f).setDuration(300).setInterpolator(decel).start()
        }
        binding.heroBackdrop.animate()
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(decel)
            .withEndAction { startFadeIn(gen, item, decel, idChanged) }
            .start()
    }

    /** Applies [item]'s title, meta row, synopsis and watch progress. A blank synopsis
     *  keeps the previous one on a same-id re-bind and clears it on an id change. */
    private fun applyHeroText(idChanged: Boolean, item: CatalogItem) {
        binding.heroTitle.text = item.title.ifBlank { " " }
        HeroMetaRowBinder.bind(binding.heroMetaRow, context, item)
        val synopsis = item.synopsis.ifBlank { null }
        // A blank synopsis keeps the last non-blank one on a same-id re-bind and shows nothing
        // after an id change. lastSynopsis is cleared on an id change and otherwise only
        // overwritten with a non-blank value.
        binding.heroSynopsis.text = synopsis ?: if (idChanged) "" else lastSynopsis ?: ""
        binding.heroSynopsis.visibility = View.VISIBLE
        lastSynopsis = synopsis ?: if (idChanged) null else lastSynopsis
        HeroMetaRowBinder.bindWatchProgress(
            binding.heroWatchContainer,
            binding.heroWatchText,
            binding.heroWatchTrack,
            binding.heroWatchFill,
            context,
            item,
        )
    }

    /** Re-applies the latest data for [item], then fades the hero back in with the same
     *  curve as the fade-out. Stale generations are ignored. */
    private fun startFadeIn(
        gen: Int,
        item: CatalogItem,
        decel: DecelerateInterpolator,
        idChanged: Boolean,
    ) {
        if (gen != heroFadeGeneration) return
        // A same-id bind during the 300 ms fade-out updates currentHeroItem without bumping the
        // generation. Re-reading it here shows that newer data rather than the snapshot captured
        // when the fade-out started.
        val target = currentHeroItem?.takeIf { it.id == item.id } ?: item
        applyHeroText(idChanged, target)
        heroTextShown = true
        // Every part starts from transparent, so the first show fades in rather than popping in.
        binding.heroTitle.alpha = 0f
        binding.heroMetaRow.alpha = 0f
        binding.heroSynopsis.alpha = 0f
        binding.heroWatchContainer.alpha = 0f
        binding.heroBackdrop.alpha = 0f
        binding.heroTitle.animate().alpha(1f).setDuration(300).setInterpolator(decel).start()
        binding.heroMetaRow.animate().alpha(1f).setDuration(300).setInterpolator(decel).start()
        binding.heroSynopsis.animate().alpha(1f).setDuration(300).setInterpolator(decel).start()
        if (binding.heroWatchContainer.visibility == View.VISIBLE) {
            binding.heroWatchContainer.animate().alpha(1f).setDuration(300).setInterpolator(decel).start()
        }
        // The backdrop stays transparent until its image loads, and a load finishing after a newer
        // bind is ignored.
        BrowseImageLoader.loadBackdrop(binding.heroBackdrop, target) {
            if (gen != heroFadeGeneration) return@loadBackdrop
            binding.heroBackdrop.animate().alpha(1f).setDuration(300).setInterpolator(decel).start()
        }
    }
}
