package tv.lumen.browse.ui.browse

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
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
import tv.lumen.browse.standin.StandInWeb
import tv.lumen.browse.ui.browse.leanback.BrowseActions
import tv.lumen.browse.ui.browse.leanback.BrowseTabFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class BrowseTabFragmentTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: FragmentActivity
    private val opened = ArrayList<CatalogItem>()

    private fun item(id: String, title: String) = CatalogItem(id = id, title = title, year = "2024", genres = "Drama", synopsis = "About $title")

    @Before fun seed() {
        StandInWeb.start()
        UserLibrary.init(app)
        UserLibrary.unbindToGuest()
        val movies = CatalogRow("popular-movies", "Popular Movies", List(8) { item("10$it", "Movie $it") })
        val series = CatalogRow("popular-series", "Popular Series", List(8) { item("20$it", "Series $it") })
        val home = BrowsePage(rows = listOf(movies, series))
        CatalogDiskCache.save(app, HomeCatalog(sections = home.rows), home, BrowsePage(rows = listOf(movies)), BrowsePage(rows = listOf(series)))
        runBlocking { CatalogRepository.hydrateFromDisk(app) }
        BrowseActions.openItem = { opened += it }
    }

    private fun host(destination: Destination): BrowseTabFragment {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        val tab = BrowseTabFragment.newInstance(destination)
        activity.supportFragmentManager.beginTransaction().add(container.id, tab).commitNow()
        settle()
        return tab
    }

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
    private var waiting = false
    private fun settleUntil(test: () -> Boolean) { waiting = true; settle(0, test); waiting = false }

    /** A remote key; arrows the views leave unhandled move the focus, as ViewRootImpl does. */
    private fun press(code: Int) {
        val handled = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        val direction = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        )[code]
        if (!handled && direction != null) activity.window.decorView.findFocus()?.focusSearch(direction)?.requestFocus(direction)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }

    private fun text(tab: BrowseTabFragment, id: Int) = tab.requireView().findViewById<android.widget.TextView>(id).text.toString()

    /** J5: Home shows the hero for the focused title over the shelves; RIGHT moves along a shelf, CENTER opens. */
    @Test fun homeHeroFollowsFocusAndCenterOpens() {
        val tab = host(Destination.Home)
        settleUntil { text(tab, R.id.hero_title) == "Movie 0" }
        assertEquals("Movie 0", text(tab, R.id.hero_title))
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        settleUntil { text(tab, R.id.hero_title) == "Movie 1" }
        assertEquals("Movie 1", text(tab, R.id.hero_title))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        settleUntil { opened.isNotEmpty() }
        assertEquals("101", opened.single().id)
    }
}
