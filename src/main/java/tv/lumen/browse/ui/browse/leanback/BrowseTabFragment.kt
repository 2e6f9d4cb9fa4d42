/*
 * Runs one native browse tab with view binding. onViewCreated wires controllers and adapters, asks
 * BrowseViewModel to load the destination, and collects page state while started. Each page goes
 * to applyPage. For shelf tabs, a page fills the hero circles and the HomeRowsController rows, and
 * focus flows through BrowseFocusController into bindHero and a delayed row prefetch. For Genres,
 * a page becomes the chip bar over a paged grid. The See All and All Genres overlays are inflated
 * once and toggled by visibility. Each paging path captures a token that is bumped on restart,
 * hide or view destruction.
 */
package tv.lumen.browse.ui.browse.leanback

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.lumen.browse.data.BrowsePage
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.Destination
import tv.lumen.browse.databinding.FragmentBrowseTabBinding
import tv.lumen.browse.databinding.OverlayAllGenresBinding
import tv.lumen.browse.databinding.OverlaySeeAllBinding
import tv.lumen.browse.ui.browse.BrowseViewModel

/**
 * One native browse tab (Home, Movies, Tv Series, My list or Genre): the hero for the focused
 * title over shelves of catalog rows, or for Genre the chip bar over a paged poster grid. Rows
 * open a See All overlay with a paged grid; the chip bar opens the All Genres overlay.
 */
class BrowseTabFragment : Fragment() {

    companion object {
        private const val ARG_DESTINATION = "destination"

        /**
         * Only the enum name is stored. destination reads it back lazily, falling back to Home
         * when the argument is missing; valueOf throws on a name that matches no entry.
         */
        fun newInstance(destination: Destination): BrowseTabFragment =
            BrowseTabFragment().apply { arguments = bundleOf(ARG_DESTINATION to destination.name) }
    }

    val destination: Destination by lazy {
        Destination.valueOf(requireArguments().getString(ARG_DESTINATION) ?: Destination.Home.name)
    }
    val viewModel: BrowseViewModel by viewModels()

    /**
     * Non-null only between onCreateView and onDestroyView, and binding throws outside that
     * window. Callbacks that may run later read _binding and return on null.
     */
    internal var _binding: FragmentBrowseTabBinding? = null
    internal val binding: FragmentBrowseTabBinding get() = _binding!!

    /**
     * The four lateinit helpers are created in onViewCreated, and every callback that uses them is
     * registered there too.
     */
    private lateinit var homeRows: HomeRowsController
    private lateinit var focusController: BrowseFocusController
    private lateinit var circleAdapter: HeroCircleAdapter
    private lateinit var genreChipAdapter: GenreChipAdapter
    /**
     * The pending delayed prefetch. Each new row focus cancels it, so only the latest focus
     * prefetches.
     */
    private var prefetchJob: Job? = null
    /**
     * Rows of the last applied page. onItemFocused copies them into a local before starting a
     * prefetch.
     */
    private var currentRows: List<CatalogRow> = emptyList()
    /**
     * Id of the title shown in the hero. bindHero reloads the backdrop only when it changes, and
     * the focused flow rebinds only this title.
     */
    private var heroItemId: String? = null
    /**
     * Set once the first automatic focus has been given, so later pages do not take focus again.
     */
    private var initialFocusDone = false

    // Genre grid paging state (read by BrowseTabFragmentLoadMoreGenrePages.kt).
    internal lateinit var genreGridAdapter: PosterGridAdapter
    /**
     * Bumped when the genre grid restarts and when the view is destroyed. Each load captures the
     * value at its start, so a load from before a restart carries an older token.
     */
    internal var genreLoadToken = 0
    internal var genreReachedEnd = false
    internal var genreNextPage = 1
    /**
     * True while a genre load runs; further load-more calls return until it clears.
     */
    internal var genreLoadingMore = false
    private var currentGenre: String? = null
    private var genres: List<String> = emptyList()

    // See All overlay paging state (read by LoadMoreSeeAllPages.kt).
    private var seeAllBinding: OverlaySeeAllBinding? = null
    internal lateinit var seeAllAdapter: PosterGridAdapter
    internal val seeAllGrid get() = seeAllBinding!!.seeAllGrid
    /**
     * The same token and paging scheme as the genre grid, for the See All overlay.
     */
    internal var seeAllLoadToken = 0
    internal var seeAllReachedEnd = false
    internal var seeAllNextPage = 1
    internal var seeAllLoadingMore = false
    private var seeAllRow: CatalogRow? = null

    /**
     * Inflated on first use, kept while the view lives, and cleared in onDestroyView.
     */
    private var allGenresBinding: OverlayAllGenresBinding? = null
    // BACK goes to the focused card, never to an overlay's root; the activity's back dispatcher closes the overlay.
    private lateinit var overlayBack: OnBackPressedCallback

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentBrowseTabBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val scope = viewLifecycleOwner.lifecycleScope
        binding.heroMask.background = HeroOnstreamMaskDrawable()
        // isScrolling reads homeRows only when called, so it works even though homeRows is
        // assigned just after.
        focusController = BrowseFocusController(
            scope = scope,
            isScrolling = { homeRows.isScrolling() },
            onHeroItem = { bindHero(it) },
        )
        homeRows = HomeRowsController(
            grid = binding.shelfRows,
            onItemFocused = { rowIndex, item -> onItemFocused(rowIndex, item) },
            onOpenItem = { item -> openItem(item) },
            onSeeAll = { row -> showSeeAll(row) },
            onLeftEdge = { BrowseActions.openSidebar?.invoke() },
        )
        // Circle focus reports row index -1, which updates the hero but skips the row prefetch in
        // onItemFocused.
        circleAdapter = HeroCircleAdapter(
            onFocused = { _, item -> onItemFocused(-1, item) },
            onClicked = { item -> openItem(item) },
            onMoveDown = { homeRows.requestFocusAt(0, homeRows.columnFor(0)) },
            onLeftEdge = { BrowseActions.openSidebar?.invoke() },
        )
        binding.heroCircles.layoutManager = extraSpaceHorizontalLayoutManager(requireContext())
        binding.heroCircles.adapter = circleAdapter
        // UP from the first shelf goes to the hero circles when they show.
        binding.shelfContainer.onRowUp = { _ ->
            if (homeRows.getFocusedRowIndex() == 0 && binding.heroCircles.visibility == View.VISIBLE &&
                circleAdapter.itemCount > 0
            ) {
                // Returning true consumes UP; false leaves it to the default handling.
                circleAdapter.requestFocusAt(binding.heroCircles, 0)
                true
            } else {
                false
            }
        }

        // Chip focus does nothing. Selecting a chip reloads the grid without moving focus into it.
        genreChipAdapter = GenreChipAdapter(
            onFocused = { _, _ -> },
            onSelected = { _, genre -> selectGenre(genre, focusGrid = false) },
            onViewAll = { showAllGenres() },
            onMoveDown = { genreGridAdapter.requestFocusAt(binding.genreGrid, 0) },
            onLeftEdge = { BrowseActions.openSidebar?.invoke() },
            onRightEdge = { binding.genreViewAllBtn.requestFocus() },
        )
        binding.genreBarChips.adapter = genreChipAdapter
        // Left edge opens the sidebar and top edge goes to the current genre's chip. Near the end,
        // the grid asks for the next page as a non-initial load.
        genreGridAdapter = PosterGridAdapter(
            onClicked = { item -> openItem(item) },
            onLeftEdge = { BrowseActions.openSidebar?.invoke(); true },
            onTopEdge = { _ -> focusGenreBar(); true },
            onLoadMore = { loadMoreGenrePages(false, false) },
        )
        binding.genreGrid.setNumColumns(PosterGridAdapter.SPAN_COUNT)
        binding.genreGrid.adapter = genreGridAdapter
        binding.genreViewAllBtn.setOnClickListener { showAllGenres() }

        // Registered disabled and tied to the view lifecycle. Showing an overlay enables it so
        // BACK closes overlays; hiding disables it so BACK passes to other handlers.
        overlayBack = requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, false) { dismissOverlays() }
        // The shimmer shows until the first page arrives; applyPage stops and removes it.
        showBrowseSkeleton()
        viewModel.load(destination, requireContext().applicationContext)
        // repeatOnLifecycle stops collection when the view stops and restarts it on start.
        scope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { collectPageState() }
        }
        scope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // An updated copy rebinds the hero only when it is the title the hero already
                // shows, so a late update for another title cannot replace it.
                viewModel.focused.collect { item -> if (item != null && item.id == heroItemId) bindHero(item) }
            }
        }
    }

    override fun onDestroyView() {
        focusController.cancel()
        prefetchJob?.cancel()
        // Both tokens are bumped before the binding is dropped, so loads still in flight carry a
        // stale token.
        genreLoadToken++
        seeAllLoadToken++
        seeAllBinding = null
        allGenresBinding = null
        _binding = null
        super.onDestroyView()
    }

    /**
     * Every focus updates the focus controller and the view model. Only shelf rows, with an index
     * of 0 or more, start a prefetch.
     */
    private fun onItemFocused(rowIndex: Int, item: CatalogItem) {
        focusController.onFocused(item)
        viewModel.onFocused(item)
        if (rowIndex < 0) return
        prefetchJob?.cancel()
        // The prefetch keeps the rows of the page that was current when it started.
        val rows = currentRows
        prefetchJob = viewLifecycleOwner.lifecycleScope.launch {
            prefetchRowsAfterDelay(requireContext().applicationContext, rows, rowIndex)
        }
    }

    private fun openItem(item: CatalogItem) {
        // The item to open comes from the focus controller. openResolvedItem gets it together with
        // the item that was clicked.
        val resolved = focusController.itemForOpen(item)
        viewLifecycleOwner.lifecycleScope.launch { openResolvedItem(resolved, item) }
    }

    private fun bindHero(item: CatalogItem) {
        val b = _binding ?: return
        val ctx = context ?: return
        b.heroTitle.text = item.title.ifBlank { " " }
        HeroMetaRowBinder.bind(b.heroMetaRow, ctx, item)
        b.heroSynopsis.text = item.synopsis
        HeroMetaRowBinder.bindWatchProgress(b.heroWatchContainer, b.heroWatchText, b.heroWatchTrack, b.heroWatchFill, ctx, item)
        // The backdrop reloads for a new title, or when the view has no drawable yet. Rebinding
        // the same title with its image already set sends no request.
        if (heroItemId != item.id || b.heroBackdrop.drawable == null) {
            heroItemId = item.id
            BrowseImageLoader.loadBackdrop(b.heroBackdrop, item) {}
        }
    }

    /** Shimmer placeholders while the first page is loading. */
    fun showBrowseSkeleton() {
        val b = _binding ?: return
        b.emptyState.visibility = View.GONE
        b.shelfRows.background = ShimmerDrawable().also { it.start() }
    }

    fun applyPage(page: BrowsePage) {
        // Any page, even an empty one, ends the skeleton.
        val b = _binding ?: return
        (b.shelfRows.background as? ShimmerDrawable)?.stop()
        b.shelfRows.background = null
        if (destination == Destination.Genres) {
            applyGenres(page)
            return
        }
        currentRows = page.rows
        // The empty state shows only when both the rows and the spotlight are empty.
        b.emptyState.visibility = if (page.rows.isEmpty() && page.spotlight.isEmpty()) View.VISIBLE else View.GONE
        circleAdapter.submitList(page.spotlight)
        b.heroCircles.visibility = if (page.spotlight.isEmpty()) View.GONE else View.VISIBLE
        // The hero candidate is the first spotlight item, else the first item of the first row; an
        // empty spotlight with rows [[A, B]] picks A.
        val first = page.spotlight.firstOrNull() ?: page.rows.firstOrNull()?.items?.firstOrNull()
        // Only a page arriving before any hero is set seeds it. Once heroItemId is set, later
        // pages keep the title already shown.
        if (first != null && heroItemId == null) focusController.onFocused(first)
        // An emptied page (the last title removed from My list) shows no hero of a title it no longer holds.
        b.heroPanel.visibility = if (first == null) View.INVISIBLE else View.VISIBLE
        // Once the rows are submitted, the first page with rows focuses row 0, column 0. isVisible
        // keeps a hidden tab from taking focus.
        homeRows.submitList(page.rows) {
            if (!initialFocusDone && page.rows.isNotEmpty() && isVisible) {
                initialFocusDone = true
                homeRows.requestFocusAt(0, 0)
            }
        }
        // Prefetches the backdrops of up to ten items of the first row; an empty first row skips
        // it.
        page.rows.firstOrNull()?.items?.take(10)?.takeIf { it.isNotEmpty() }?.let {
            CatalogRepository.prefetchHeroBackdrops(requireContext().applicationContext, it)
        }
    }

    /**
     * Reads binding directly because applyPage has already returned when the view is gone.
     */
    private fun applyGenres(page: BrowsePage) {
        val b = binding
        b.heroPanel.visibility = View.GONE
        b.heroCircles.visibility = View.GONE
        b.shelfContainer.visibility = View.GONE
        b.genresContainer.visibility = View.VISIBLE
        // Row titles become genre names, with blank ones dropped and duplicates removed in their
        // original order.
        genres = page.rows.map { it.title }.filter { it.isNotBlank() }.distinct()
        genreChipAdapter.submitList(genres)
        b.emptyState.visibility = if (genres.isEmpty()) View.VISIBLE else View.GONE
        // With no genres, it returns after showing the empty state. Otherwise it keeps the current
        // genre, or takes the first one on the first page.
        val genre = currentGenre ?: genres.firstOrNull() ?: return
        // Reloads only for a new genre or an empty grid, so a refreshed page does not reset a grid
        // that is already loaded.
        if (genre != currentGenre || genreGridAdapter.itemCount == 0) selectGenre(genre, focusGrid = false)
        if (!initialFocusDone && isVisible) {
            initialFocusDone = true
            // Posted so the chips are laid out before focus is requested.
            b.genreBarChips.post { focusGenreBar() }
        }
    }

    private fun focusGenreBar() {
        val b = _binding ?: return
        // indexOf gives -1 when the current genre is not listed, which is coerced to the first
        // chip.
        genreChipAdapter.requestFocusAt(b.genreBarChips, genres.indexOf(currentGenre).coerceAtLeast(0))
    }

    private fun selectGenre(genre: String, focusGrid: Boolean) {
        currentGenre = genre
        genreChipAdapter.selectedName = genre
        binding.genresHeaderTitle.text = genre
        // The grid is cleared before the restart load, so posters of the previous genre do not
        // remain.
        genreGridAdapter.setItems(emptyList())
        loadMoreGenrePages(true, focusGrid)
    }

    /** Starts the next genre page load; [initial] restarts the grid from page 1. */
    fun loadMoreGenrePages(initial: Boolean, focusGrid: Boolean) {
        val genre = currentGenre ?: return
        if (_binding == null) return
        // An initial call bumps the token so a load for the previous genre is marked stale. A
        // non-initial call returns while a load runs or after the end is reached.
        if (initial) {
            genreLoadToken++
            genreReachedEnd = false
            genreNextPage = 1
        } else if (genreLoadingMore || genreReachedEnd) {
            return
        }
        genreLoadingMore = true
        val token = genreLoadToken
        // The next page number is passed in a mutable IntRef.
        val startPage = Ref.IntRef().apply { element = genreNextPage }
        viewLifecycleOwner.lifecycleScope.launch {
            loadMoreGenrePagesBody(initial, genre, startPage, token, focusGrid)
        }
    }

    private fun showSeeAll(row: CatalogRow) {
        val root = _binding?.root ?: return
        // The overlay is inflated and its grid wired only once; later calls reuse it.
        val sb = seeAllBinding ?: OverlaySeeAllBinding.inflate(layoutInflater, root, false).also { sb ->
            root.addView(sb.root)
            seeAllBinding = sb
            seeAllAdapter = PosterGridAdapter(
                onClicked = { item -> openItem(item) },
                onLeftEdge = { sb.seeAllBackBtn.requestFocus(); true },
                onTopEdge = { _ -> sb.seeAllBackBtn.requestFocus(); true },
                onLoadMore = { loadMoreSeeAll() },
            )
            sb.seeAllGrid.setNumColumns(PosterGridAdapter.SPAN_COUNT)
            sb.seeAllGrid.adapter = seeAllAdapter
            sb.seeAllBackBtn.isFocusable = true
            sb.seeAllBackBtn.setOnClickListener { hideSeeAll() }
            // BACK on the overlay root is consumed on both key down and key up, and hides the
            // overlay on up only.
            sb.root.setOnKeyListener { _, keyCode, event -> overlayBackKey(keyCode, event) { hideSeeAll() } }
        }
        sb.root.visibility = View.VISIBLE
        overlayBack.isEnabled = true
        sb.seeAllTitle.text = row.title
        seeAllRow = row
        // Opening See All restarts paging at page 1 under a new token. It sets loading first, so
        // load-more calls wait for this first load.
        seeAllLoadToken++
        seeAllReachedEnd = false
        seeAllNextPage = 1
        seeAllLoadingMore = true
        seeAllAdapter.setItems(emptyList())
        val token = seeAllLoadToken
        viewLifecycleOwner.lifecycleScope.launch {
            loadMoreSeeAllPages(true, row, Ref.IntRef().apply { element = 1 }, token)
        }
    }

    private fun loadMoreSeeAll() {
        val row = seeAllRow ?: return
        // Allows one load at a time and none after the end is reached.
        if (seeAllLoadingMore || seeAllReachedEnd) return
        seeAllLoadingMore = true
        val token = seeAllLoadToken
        val page = Ref.IntRef().apply { element = seeAllNextPage }
        viewLifecycleOwner.lifecycleScope.launch { loadMoreSeeAllPages(false, row, page, token) }
    }

    fun hideSeeAll() {
        val sb = seeAllBinding ?: return
        // Hiding an overlay that is not visible does nothing, so dismissOverlays can call both
        // hides and only the open one acts.
        if (sb.root.visibility != View.VISIBLE) return
        // The token bump marks a load still in flight as stale, and loadingMore is cleared so
        // reopening can load.
        seeAllLoadToken++
        seeAllLoadingMore = false
        seeAllRow = null
        sb.root.visibility = View.GONE
        // BACK goes back to the other handlers, and focus returns to the tab content.
        overlayBack.isEnabled = false
        restoreFocusAfterSidebar()
    }

    private fun showAllGenres() {
        val root = _binding?.root ?: return
        val ab = allGenresBinding ?: OverlayAllGenresBinding.inflate(layoutInflater, root, false).also { ab ->
            root.addView(ab.root)
            allGenresBinding = ab
            // The chip grid is built in code and added as the container's last child; later shows
            // find it by that position.
            val grid = RecyclerView(requireContext())
            grid.layoutManager = GridLayoutManager(requireContext(), allGenresSpanCount(requireContext()))
            grid.adapter = AllGenresChipAdapter(onPick = { genre ->
                hideAllGenres()
                selectGenre(genre, focusGrid = true)
            })
            ab.allGenresRowsContainer.addView(grid, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            ab.allGenresCloseBtn.setOnClickListener { hideAllGenres() }
            ab.root.setOnKeyListener { _, keyCode, event -> overlayBackKey(keyCode, event) { hideAllGenres() } }
        }
        val grid = ab.allGenresRowsContainer.getChildAt(ab.allGenresRowsContainer.childCount - 1) as RecyclerView
        val adapter = grid.adapter as AllGenresChipAdapter
        // Focus moves once the list is applied, onto the current genre's chip or the first one.
        adapter.submitList(genres) {
            adapter.requestFocusAt(grid, genres.indexOf(currentGenre).coerceAtLeast(0))
        }
        ab.root.visibility = View.VISIBLE
        overlayBack.isEnabled = true
        BrowseActions.onAllGenresVisibilityChanged?.invoke(true)
    }

    private fun hideAllGenres() {
        val ab = allGenresBinding ?: return
        if (ab.root.visibility != View.VISIBLE) return
        ab.root.visibility = View.GONE
        overlayBack.isEnabled = false
        BrowseActions.onAllGenresVisibilityChanged?.invoke(false)
        // Focus returns to the chip bar on the current genre.
        focusGenreBar()
    }

    /**
     * Consumes every BACK event so it stays with the overlay, and acts only on ACTION_UP so one
     * press hides once.
     */
    private fun overlayBackKey(keyCode: Int, event: KeyEvent, hide: () -> Unit): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        if (event.action == KeyEvent.ACTION_UP) hide()
        return true
    }

    /** Puts focus back where it was before the sidebar (or an overlay) took it. */
    fun restoreFocusAfterSidebar() {
        val b = _binding ?: return
        val sb = seeAllBinding
        // Order decides the target: an open See All first, then All Genres, then the tab's own
        // grid, chip bar or focused shelf row.
        when {
            sb != null && sb.root.visibility == View.VISIBLE ->
                seeAllAdapter.requestFocusAt(sb.seeAllGrid, seeAllAdapter.focusPosition)
            // showAllGenres submits the list again and focuses the current chip.
            allGenresBinding?.root?.visibility == View.VISIBLE -> showAllGenres()
            destination == Destination.Genres ->
                if (genreGridAdapter.itemCount > 0) {
                    genreGridAdapter.requestFocusAt(b.genreGrid, genreGridAdapter.focusPosition)
                } else {
                    focusGenreBar()
                }
            else -> {
                // Focus returns to the focused row at the column that row remembers.
                val row = homeRows.getFocusedRowIndex()
                homeRows.requestFocusAt(row, homeRows.columnFor(row))
            }
        }
    }

    /**
     * Closes whichever overlay is open; each hide ignores an overlay that is not visible.
     */
    fun dismissOverlays() {
        hideSeeAll()
        hideAllGenres()
    }

    /**
     * Asks the view model to load this tab's destination again.
     */
    fun reloadLibrary() {
        viewModel.reload(destination)
    }
}
