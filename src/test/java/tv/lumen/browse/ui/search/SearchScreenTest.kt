package tv.lumen.browse.ui.search

import android.app.Application
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.data.BrowsePage
import tv.lumen.browse.data.CatalogDiskCache
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.HomeCatalog
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.standin.StandInWeb

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class SearchScreenTest {
    // Effects are queued as on the device, so they run after the keyboard inside BoxWithConstraints is composed.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    private lateinit var activity: ComponentActivity
    private var closed = 0

    @Before fun open() {
        StandInWeb.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        UserLibrary.init(app)
        UserLibrary.unbindToGuest()
        UserLibrary.clearRecentQueries()
        // Titles already on screen elsewhere, which instant search finds before the network answers.
        val row = CatalogRow("popular", "Popular", listOf("1021" to "Low Tide Hotel", "1032" to "Tidewater", "1012" to "Static Bloom")
            .map { (id, title) -> CatalogItem(id = id, title = title, year = "2020") })
        val home = BrowsePage(rows = listOf(row))
        CatalogDiskCache.save(app, HomeCatalog(sections = listOf(row)), home, home, BrowsePage())
        runBlocking { CatalogRepository.hydrateFromDisk(app) }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SearchScreen(onClose = { closed++ }, onOpenSidebar = {}, onOpenItem = {}, firstKeyRequester = FocusRequester())
        }
    }

    private fun type(vararg keys: String) = keys.forEach { rule.onNodeWithText(it).performClick() }

    private fun pressBack() {
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        rule.waitForIdle()
    }

    private fun grid(view: View = activity.window.decorView): SearchGridContainer? = when (view) {
        is SearchGridContainer -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { grid(view.getChildAt(it)) }
        else -> null
    }

    /** J11: keys build the query, results match it, Back saves the trimmed query as a chip; a chip applies, Clear empties. */
    @Test fun typedQueryShowsTitlesAndBecomesARecentChip() {
        // A blank query closes the page without being saved.
        type("Space")
        pressBack()
        assertEquals(1, closed)
        assertEquals(emptyList<String>(), UserLibrary.recentQueryStrings())

        // "ti" still holds Static Bloom; "tide " keeps the two tide titles (space and delete edit the raw text).
        type("Back", "t", "i")
        rule.waitUntil(10_000) { grid()?.adapter?.itemCount == 3 }
        type("d", "e", "Space", "Space", "Back")
        rule.onNodeWithText("tide ").assertExists()
        rule.waitUntil(30_000) { grid()?.adapter?.itemCount == 2 }

        pressBack()
        assertEquals(2, closed)
        assertEquals(listOf("tide"), UserLibrary.recentQueryStrings())

        // Delete past the start does nothing; the chip then replaces the typed text and stays the newest.
        type("Back", "Back", "Back", "Back", "Back", "Back", "z")
        rule.onNodeWithText("tide").performClick()
        rule.onAllNodesWithText("tide").assertCountEquals(2)
        assertEquals(listOf("tide"), UserLibrary.recentQueryStrings())
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("Recent").assertDoesNotExist()
        assertEquals(emptyList<String>(), UserLibrary.recentQueryStrings())
    }
}
