/*
 * Tests SideNavOverlay's remote-key handling in a ComponentActivity. The expanded state lives in a
 * mutableStateOf owned by the test, which the overlay reads and writes back through
 * onExpandedChange. Chosen destinations are collected in a list. show first composes the rail
 * closed and then opens it by changing that state. Each test then presses D-pad keys and checks
 * what was picked and whether the rail is still open. The activity is paused, stopped and
 * destroyed after each test.
 */
package tv.lumen.browse.ui.components

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.lumen.browse.data.Destination
import tv.lumen.browse.ui.theme.LumenTheme
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", application = android.app.Application::class)
class SideNavTest {
    /**
     * The controller is kept so close can drive the activity through its lifecycle.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Held outside the composition, so the test can read and set the same value the overlay uses.
     */
    private val expanded = mutableStateOf(false)
    private val picked = ArrayList<Destination>()

    @After
    fun close() {
        controller.pause().stop().destroy()
        // Runs the main-thread work that the teardown queued.
        idle()
    }

    /**
     * Advances the Robolectric main looper by ms and runs the tasks that fall due.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun press(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // 50 ms of looper time pass between key down and key up.
        idle(50)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    private fun show(selected: Destination) {
        activity.setContent {
            LumenTheme {
                SideNavOverlay(
                    selected = selected,
                    expanded = expanded.value,
                    onExpandedChange = { expanded.value = it },
                    onDestinationSelected = { picked += it },
                    railFocusRequester = FocusRequester(),
                )
            }
        }
        idle()
        // Opening after the first composition drives the rail open through a state change.
        expanded.value = true
        idle()
    }

    @Test
    fun downFromTheCurrentDestinationThenCenterSelectsTheNextOne() {
        show(Destination.Home)
        // From Home, DOWN moves the focus to the next destination, Movies.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(Destination.Movies), picked)
        // The rail stays open until the app closes it.
        assertEquals(true, expanded.value)
    }

    @Test
    fun rightAndBackCloseTheRailWithoutSelecting() {
        show(Destination.Movies)
        // RIGHT closes the rail by calling onExpandedChange(false).
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(false, expanded.value)
        // Reopens the rail so that BACK is tested on its own.
        expanded.value = true
        idle()
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(false, expanded.value)
        assertEquals(emptyList<Destination>(), picked)
    }
}
