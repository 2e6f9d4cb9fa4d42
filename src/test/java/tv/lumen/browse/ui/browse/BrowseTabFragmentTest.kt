/*
 * Hosts BrowseTabFragment for each destination inside a FragmentActivity. Before each test a
 * catalog is written to CatalogDiskCache and CatalogRepository is hydrated from it.
 * BrowseActions.openItem is replaced so that opened titles are collected in a list. Keys go to the
 * activity, with a focus-search fallback for arrows the views leave unhandled. settle runs the
 * main looper while the fragment's background loads finish. The paging tests compare the grids
 * with the pages fetched directly from CatalogRepository, so they hold whatever page counts the
 * repository serves.
 */
package tv.lumen.browse.ui.browse

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.lumen.browse.R
import tv.lumen.browse.data.BrowsePage
import tv.lumen.browse.data.CatalogDiskCache
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.Destination
import tv.lumen.browse.data.HomeCatalog
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.data.seeAllCard
import tv.lumen.browse.standin.StandInWeb
import tv.lumen.browse.ui.browse.leanback.BrowseActions
import tv.lumen.browse.ui.browse.leanback.BrowseTabFragment
import tv.lumen.browse.ui.browse.leanback.HeroMetaRowBinder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class BrowseTabFragmentTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: FragmentActivity
    /**
     * Collects every item handed to BrowseActions.openItem. The home test expects exactly one.
     */
    private val opened = ArrayList<CatalogItem>()

    private fun item(id: String, title: String) = CatalogItem(id = id, title = title, year = "2024", genres = "Drama", synopsis = "About $title")

    @Before fun seed() {
        StandInWeb.start()
        UserLibrary.init(app)
        UserLibrary.unbindToGuest()
        UserLibrary.clearContinueWatching()
        // The ids run from "100" to "107". Id "101" is "Movie 1", which the home test expects to
        // be opened.
        val movies = CatalogRow("popular-movies", "Popular Movies", List(8) { item("10$it", "Movie $it") })
        val series = CatalogRow("popular-series", "Popular Series", List(8) { item("20$it", "Series $it") })
        val home = BrowsePage(rows = listOf(movies, series))
        // Four full rows a tab, so the cached pages are used as they are; the first Movies row ends in its See All card.
        fun tab(kind: String, firstId: String) = BrowsePage(rows = List(4) { r ->
            val items = List(6) { item("$r$it$kind", "$kind $r-$it") }
            // Item ids join the row, the index and the kind, for example "03Film" titled "Film
            // 0-3". Only row 0 gets the See All card, as its seventh entry, under the id that the
            // See All test pages through ("rated-1" for Film).
            if (r == 0) CatalogRow(firstId, "$kind row 0", items + seeAllCard()) else CatalogRow("$kind-$r", "$kind row $r", items)
        })
        // Each genre row gets three items with ids such as "Drama0".
        val genres = listOf("Drama", "Comedy").map { CatalogRow("genre-${it.lowercase()}", it, List(3) { i -> item("$it$i", "$it $i") }) }
        CatalogDiskCache.save(app, HomeCatalog(sections = home.rows + genres), home, tab("Film", "rated-1"), tab("Show", "rated-2"))
        // Hydration is run to completion before any fragment is hosted, so the first layout reads
        // the seeded pages.
        runBlocking { CatalogRepository.hydrateFromDisk(app) }
        BrowseActions.openItem = { opened += it }
    }

    /**
     * Each call builds a new activity and stores it in the field. press, texts and settle then act
     * on the latest one hosted.
     */
    private fun host(destination: Destination): BrowseTabFragment {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        val tab = BrowseTabFragment.newInstance(destination)
        // commitNow creates the fragment's view before settle runs.
        activity.supportFragmentManager.beginTransaction().add(container.id, tab).commitNow()
        settle()
        return tab
    }

    /**
     * Runs the looper in 50 ms steps, with a 10 ms real sleep between steps so background threads
     * can make progress. It returns once until() holds, or once ms of looper time has passed while
     * not waiting, and it never runs past 20 s of real time. The default of 600 is 12 steps.
     */
    private fun settle(ms: Long = 600, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + 20_000
        var idled = 0L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            idled += 50
            if (until() || (idled >= ms && !waiting)) return
            Thread.sleep(10)
        }
    }
    /**
     * During settleUntil, ms is 0, so idled >= ms holds after the first step. This flag keeps the
     * loop going until the test holds or the 20 s run out.
     */
    private var waiting = false
    private fun settleUntil(test: () -> Boolean) { waiting = true; settle(0, test); waiting = false }

    /** A remote key; arrows the views leave unhandled move the focus, as ViewRootImpl does. */
    private fun press(code: Int) {
        // handled is true when some view consumed the key down. Only unhandled arrows fall through
        // to the focus search below.
        val handled = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        val direction = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        )[code]
        // Searches from the currently focused view. If nothing is focused, or no target is found,
        // the key moves nothing.
        if (!handled && direction != null) activity.window.decorView.findFocus()?.focusSearch(direction)?.requestFocus(direction)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }

    /**
     * Reads only View TextViews and skips views that are not shown. Compose text is not collected
     * here.
     */
    private fun texts(v: View = activity.window.decorView): List<String> = when {
        !v.isShown -> emptyList()
        v is android.widget.TextView -> listOf(v.text.toString())
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Throws if the id is not in the fragment's view.
     */
    private fun text(tab: BrowseTabFragment, id: Int) = tab.requireView().findViewById<android.widget.TextView>(id).text.toString()

    /** Home shows the hero for the focused title over the shelves; RIGHT moves along a shelf, CENTER opens. */
    @Test fun homeHeroFollowsFocusAndCenterOpens() {
        val tab = host(Destination.Home)
        settleUntil { text(tab, R.id.hero_title) == "Movie 0" }
        assertEquals("Movie 0", text(tab, R.id.hero_title))
        // RIGHT moves from the first card of the movies shelf to "Movie 1".
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        settleUntil { text(tab, R.id.hero_title) == "Movie 1" }
        assertEquals("Movie 1", text(tab, R.id.hero_title))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        settleUntil { opened.isNotEmpty() }
        assertEquals("101", opened.single().id)
    }

    /** Movies and Tv Series each show their own rows. */
    @Test fun moviesAndSeriesShowTheirOwnRows() {
        host(Destination.Movies)
        settleUntil { "Film row 0" in texts() }
        assertTrue(texts().toString(), texts().containsAll(listOf("Film row 0", "Film 0-0")))
        assertTrue(texts().none { it.startsWith("Show") })
        // The call builds a fresh activity, so the Movies tab is no longer shown.
        host(Destination.TvSeries)
        settleUntil { "Show row 0" in texts() }
        assertTrue(texts().toString(), texts().containsAll(listOf("Show row 0", "Show 0-0")))
        assertTrue(texts().none { it.startsWith("Film") })
    }

    /** The row's See All card opens the paged grid, which loads pages until two in a row come back empty. */
    @Test fun seeAllPagesForwardUntilTwoEmptyPages() {
        val tab = host(Destination.Movies)
        settleUntil { "Film row 0" in texts() }
        // Six RIGHT presses move from the card at index 0 to index 6, the See All card after the
        // six items.
        repeat(6) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        settleUntil { tab.seeAllReachedEnd }
        val pages = (1..20).map { p -> runBlocking { CatalogRepository.fetchSeeAllPage("rated-1", Destination.Movies, p) } }
        // lastFull is the number of pages up to the last non-empty one. If pages 1–3 hold items,
        // lastFull is 3.
        val lastFull = pages.indexOfLast { it.isNotEmpty() } + 1
        assertTrue(pages.drop(lastFull).all { it.isEmpty() })
        // The grid holds every fetched id in page order, with repeats dropped.
        assertEquals(pages.flatten().map { it.id }.distinct(), tab.seeAllAdapter.currentItems().map { it.id })
        // Pages lastFull+1 and lastFull+2 come back empty, which stops the paging, and the next
        // page points past them. With lastFull 3 that is page 6.
        assertEquals(lastFull + 3, tab.seeAllNextPage)
        // BACK closes the grid and shows the rows again.
        press(KeyEvent.KEYCODE_BACK)
        assertTrue("Film row 0" in texts())
    }

    /** A genre's grid loads its pages (deduplicated) until five empty pages; All Genres opens and closes. */
    @Test fun genreGridPagesAndAllGenresOverlay() {
        val tab = host(Destination.Genres)
        settleUntil { tab.genreReachedEnd }
        assertTrue(texts().containsAll(listOf("Drama", "Comedy")))
        val pages = (1..20).map { p -> runBlocking { CatalogRepository.fetchGenrePage("Drama", p) } }
        val lastFull = pages.indexOfLast { it.isNotEmpty() } + 1
        assertEquals(pages.flatten().map { it.id }.distinct(), tab.genreGridAdapter.currentItems().map { it.id })
        // The first load stops at its cap of five pages; the chained load then stops after five empty pages.
        assertTrue(lastFull < 5)
        // The first load fetches pages 1–5. Since lastFull < 5, pages 6–10 are all empty, so the
        // chained load stops there and the next page is 11.
        assertEquals(11, tab.genreNextPage)
        // The button is clicked directly rather than reached by keys.
        tab.requireView().findViewById<View>(R.id.genre_view_all_btn).performClick()
        settle()
        assertTrue(tab.requireView().findViewById<View>(R.id.all_genres_close_btn).isShown)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(!tab.requireView().findViewById<View>(R.id.all_genres_close_btn).isShown)
    }

    /** The genre grid loads again when the tab's view is made anew (detached, then attached). */
    @Test fun genreGridReloadsWithARecreatedView() {
        val tab = host(Destination.Genres)
        settleUntil { tab.genreReachedEnd }
        val shown = tab.genreGridAdapter.currentItems().map { it.id }
        assertTrue(shown.isNotEmpty())
        // Detaching destroys the fragment's view, and attaching creates a new one, which must load
        // the grid again.
        activity.supportFragmentManager.beginTransaction().detach(tab).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(tab).commitNow()
        // The wait asks for items as well as the end flag, since the flag alone might already hold
        // when the new view appears.
        settleUntil { tab.genreReachedEnd && tab.genreGridAdapter.itemCount > 0 }
        assertEquals(shown, tab.genreGridAdapter.currentItems().map { it.id })
    }

    /** The hero's meta row puts bullets only between its parts: rating and runtime, no year or genres, ends on the runtime. */
    @Test fun heroMetaRowHasNoTrailingBullet() {
        val row = LinearLayout(app)
        // The item has no year or genres, so only rating and runtime can appear.
        HeroMetaRowBinder.bind(row, app, CatalogItem(id = "901", title = "Rated", rating = "7.4", runtime = "1h 52m"))
        // Only TextView children are read, so any non-text child is ignored.
        assertEquals(listOf("7.4", "•", "1h 52m"), (0 until row.childCount).mapNotNull { (row.getChildAt(it) as? TextView)?.text?.toString() })
    }

    /** My list shows a title added with toggleList and drops it once removed. */
    @Test fun myListFollowsTheToggle() {
        val title = item("777", "Listed Title")
        val tab = host(Destination.MyList)
        // The title is added while the tab is already showing.
        UserLibrary.toggleList(title)
        // As BrowseFragmentHost does when the library epoch moves (back from detail).
        tab.reloadLibrary()
        settleUntil { "Listed Title" in texts() }
        assertTrue("Listed Title" in texts())
        // A second toggle removes the title and returns false.
        assertEquals(false, UserLibrary.toggleList(title))
        tab.reloadLibrary()
        // There is no text to wait for when a title disappears, so the looper runs a fixed 1 500
        // ms instead.
        settle(1500)
        assertTrue(texts().toString(), "Listed Title" !in texts())
    }
}
