/*
 * Drives the profile board by DPAD keys in a 960×540 landscape Robolectric activity. BrowseScreen
 * opens on Destination.MyBoard, ComposeScreens sends the key presses, and the test fills fields by
 * finding EditText views by their hint. The account is registered under a random email, so
 * repeated runs never collide. The final sign-in with the new password proves the change reached
 * AuthStore. The key sequences follow the board's exact focus order, so moving or adding a control
 * there changes them.
 */
package tv.lumen.browse.ui.profile

import android.app.Application
import android.view.KeyEvent
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.focus.FocusRequester
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.data.AuthStore
import tv.lumen.browse.data.Destination
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.ui.ComposeScreens
import tv.lumen.browse.ui.browse.BrowseScreen
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class UserMenuScreenTest {
    /** My profile's Manage renames the user (a blank name refused) and ChangePassword changes the password (a wrong current one refused). */
    @Test fun profileBoardRenamesTheUserAndChangesThePassword() {
        // Both stores are set up from the application before any AuthStore call; register and
        // signIn are expected to return null when they succeed.
        val app = ApplicationProvider.getApplicationContext<Application>()
        UserLibrary.init(app)
        AuthStore.hydratePrefs(app)
        val email = "board-${UUID.randomUUID()}@example.com"
        runBlocking { assertNull(AuthStore.register(email, "secret1")) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { BrowseScreen(Destination.MyBoard, FocusRequester(), {}, {}, true, 0, {}, {}, {}) }
        val screen = ComposeScreens(activity)
        // Finds the EditText whose hint matches; the cast fails the test if no such view is on
        // screen.
        fun field(hint: String) = screen.view { it is EditText && it.hint == hint } as EditText
        fun press(vararg keys: Int) = keys.forEach { screen.press(it) }
        // Settles until the text appears; on failure the message lists every text that is on
        // screen.
        fun shows(text: String) = assertTrue(screen.texts().toString(), screen.settleUntil { text in screen.texts() })
        screen.settle()
        // From the hub to My profile's Manage profile, then down past the name and the avatar to Save.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        // Emptying the name first checks that Save refuses a blank name before a valid one is
        // tried.
        field("Display name").setText("")
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        shows("Enter a display name")
        field("Display name").setText("Neo")
        // CENTER saves the new name and BACK leaves the editor, so 'Neo' must then show on the
        // board itself.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK)
        shows("Neo")

        // Change password, then down past its three fields to Save.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        // A wrong current password paired with a valid new one isolates the current-password
        // check.
        field("Current password").setText("wrong12")
        field("New password").setText("newpass")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        shows("Current password is wrong")
        field("Current password").setText("secret1")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        shows("Saved")
        // Signing in again with the new password shows it was stored, not only reported as Saved;
        // the last signOut leaves no session behind.
        AuthStore.signOut()
        assertNull(runBlocking { AuthStore.signIn(email, "newpass") })
        AuthStore.signOut()
    }
}
