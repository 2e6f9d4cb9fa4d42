package tv.lumen.browse.ui.search

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.lumen.browse.data.BrowsePage
import tv.lumen.browse.data.CatalogDiskCache
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.HomeCatalog
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.standin.StandInWeb
import tv.lumen.browse.ui.ComposeScreens
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class SearchScreenTest {
    private lateinit var activity: ComponentActivity
    private var closed = 0
    private val opened = mutableListOf<CatalogItem>()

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
            SearchScreen(onClose = { closed++ }, onOpenSidebar = {}, onOpenItem = { opened += it }, firstKeyRequester = remember { FocusRequester() })
        }
        // The page moves focus onto the keyboard after its first frames.
        idle(1_500)
    }

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun press(vararg codes: Int) = codes.forEach { code ->
        // A device lays out what Compose composed when it draws the next frame; Robolectric draws nothing here, so
        // newly shown nodes (the recent chips, Clear) get their places, which key focus moves need, before each press.
        ComposeScreens(activity).layOut()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, code)) }
        idle(20)
    }

    private fun repeat(times: Int, code: Int) = press(*IntArray(times) { code })

    // Rows: 0 Space and delete, 1 to 6 the letter keys (six a row), 7 the symbols key and Go.
    private fun toRow(row: Int) {
        repeat(9, KeyEvent.KEYCODE_DPAD_UP)
        repeat(row, KeyEvent.KEYCODE_DPAD_DOWN)
        repeat(6, KeyEvent.KEYCODE_DPAD_LEFT)
    }

    private fun type(text: String) = text.forEach { c ->
        when (c) {
            ' ' -> toRow(0)
            '<' -> { toRow(0); press(KeyEvent.KEYCODE_DPAD_RIGHT) }
            else -> { val i = "abcdefghijklmnopqrstuvwxyz1234567890".indexOf(c); toRow(1 + i / 6); repeat(i % 6, KeyEvent.KEYCODE_DPAD_RIGHT) }
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    private fun grid(view: View = activity.window.decorView): SearchGridContainer? = when (view) {
        is SearchGridContainer -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { grid(view.getChildAt(it)) }
        else -> null
    }

    private fun waitForResults(count: Int) {
        val end = System.currentTimeMillis() + 30_000
        // With no results the grid leaves the screen.
        fun shown() = grid()?.adapter?.itemCount ?: 0
        while (shown() != count && System.currentTimeMillis() < end) { idle(50); Thread.sleep(20) }
        assertEquals(count, shown())
    }

    private fun toFirstChip() {
        toRow(7)
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN)
    }

    /**
     * DPAD and CENTER type on the keyboard, results match, Back saves the trimmed query as a chip, which replaces the
     * typed text; network results open through the callback; Clear empties the chips.
     */
    @Test fun typedQueryShowsTitlesAndBecomesARecentChip() {
        // A blank query shows the known titles and no message, and closes the page without being saved.
        type(" ")
        waitForResults(3)
        assertFalse("No results found" in ComposeScreens(activity).texts())
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(1, closed)
        assertEquals(emptyList<String>(), UserLibrary.recentQueryStrings())

        // "tide " keeps the two tide titles ('<' is the delete key, and the space stays in the text only).
        type("<tide  <")
        waitForResults(2)
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(2, closed)
        assertEquals(listOf("tide"), UserLibrary.recentQueryStrings())

        // Delete past the start does nothing; "j" matches no title, then the chip replaces the typed text.
        type("<<<<<<j")
        waitForResults(0)
        assertTrue(ComposeScreens(activity).settleUntil { "No results found" in ComposeScreens(activity).texts() })
        toFirstChip()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitForResults(2)
        assertEquals(listOf("tide"), UserLibrary.recentQueryStrings())

        // No title known before the network search holds "lan"; Go moves into its results, CENTER opens the first
        // through the screen's callback and saves the query.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        type("<<<<lan")
        waitForResults(3)
        toRow(7)
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Red Lantern Alley"), opened.map { it.title })
        assertEquals(listOf("lan", "tide"), UserLibrary.recentQueryStrings())

        // Clear stands above the first chip.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        toFirstChip()
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(emptyList<String>(), UserLibrary.recentQueryStrings())
        assertFalse("Clear" in ComposeScreens(activity).texts())
    }
}
