/*
 * Renders BrowseScreen on My Board from a guest library seeded with one title that has progress
 * and one recent search. It drives the screen with D-pad keys through ComposeScreens, the way a
 * remote would. The test opens the History and Search history sections and checks their titles.
 * Then it returns to continue watching, removes the title and checks both the library and the
 * empty-state text. Every check waits for the shown texts, so asynchronous loads have landed
 * before it asserts.
 */
package tv.lumen.browse.ui.browse

import android.app.Application
import android.view.KeyEvent
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.focus.FocusRequester
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.Destination
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.standin.StandInWeb
import tv.lumen.browse.ui.ComposeScreens

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class BrowseScreenTest {
    /** Continue watching lists a title with progress and Remove drops it; History and Search history list theirs. */
    @Test fun boardListsWatchedAndSearchedTitles() {
        StandInWeb.start()
        UserLibrary.init(ApplicationProvider.getApplicationContext<Application>())
        // Binding to the guest and clearing continue watching stops entries from earlier tests
        // from showing on the board.
        UserLibrary.unbindToGuest()
        UserLibrary.clearContinueWatching()
        val watched = CatalogItem(id = "1001", title = "The Glass Harbor", year = "2024")
        // Records progress for the watched title, which is what makes it appear under continue
        // watching.
        UserLibrary.upsertProgress(watched, 0, 0, "", 60_000, 6_000_000)
        UserLibrary.addRecentSearch(CatalogItem(id = "1002", title = "Iron Meridian", year = "2023"))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            BrowseScreen(Destination.MyBoard, FocusRequester(), {}, {}, true, 0, {}, {}, {})
        }
        val screen = ComposeScreens(activity)
        // The message argument prints every shown text if the wait fails.
        assertTrue(screen.texts().toString(), screen.settleUntil { "The Glass Harbor" in screen.texts() })

        // The shelf takes the focus; LEFT from its first card returns to the hub.
        screen.press(KeyEvent.KEYCODE_DPAD_LEFT)
        screen.press(KeyEvent.KEYCODE_DPAD_DOWN)
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The wait needs "History" shown twice, together with the watched title in the opened
        // list.
        assertTrue(screen.texts().toString(), screen.settleUntil { screen.texts().count { it == "History" } == 2 && "The Glass Harbor" in screen.texts() })
        screen.press(KeyEvent.KEYCODE_DPAD_LEFT)
        screen.press(KeyEvent.KEYCODE_DPAD_DOWN)
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(screen.texts().toString(), screen.settleUntil { "Iron Meridian" in screen.texts() })

        // Back on continue watching, RIGHT focuses the title, whose shelf then offers Remove.
        screen.press(KeyEvent.KEYCODE_DPAD_LEFT)
        // Two UP presses go back from Search history to continue watching.
        repeat(2) { screen.press(KeyEvent.KEYCODE_DPAD_UP) }
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        screen.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Remove is found as a View TextView and clicked directly. The !! makes the test fail if
        // it is not shown.
        screen.view { it is TextView && it.text == "Remove" }!!.performClick()
        screen.settle()
        // Removal must empty the library's list itself, not only the screen.
        assertEquals(emptyList<Any>(), UserLibrary.continueWatching())
        assertTrue(screen.texts().toString(), "Nothing to continue yet" in screen.texts())
    }
}
