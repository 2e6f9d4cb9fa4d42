package tv.lumen.browse.ui.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.data.Destination
import tv.lumen.browse.ui.theme.LumenTheme

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", application = android.app.Application::class)
class SideNavTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val expanded = mutableStateOf(false)
    private val picked = ArrayList<Destination>()

    private fun focused(label: String) =
        compose.onAllNodes(hasText(label) and hasAnyAncestor(isFocused()), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun press(key: Key) {
        compose.onRoot().performKeyInput { pressKey(key) }
        compose.waitForIdle()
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
        compose.waitForIdle()
        expanded.value = true
        compose.waitUntil(2_000) { focused(selected.label) }
    }

    @Test
    fun downFromTheCurrentDestinationThenCenterSelectsTheNextOne() {
        show(Destination.Home)
        press(Key.DirectionDown)
        compose.waitUntil(1_000) { focused(Destination.Movies.label) }
        press(Key.DirectionCenter)
        assertEquals(listOf(Destination.Movies), picked)
        // The rail stays open until the app closes it.
        assertEquals(true, expanded.value)
    }

    @Test
    fun rightAndBackCloseTheRailWithoutSelecting() {
        show(Destination.Movies)
        press(Key.DirectionRight)
        assertEquals(false, expanded.value)
        expanded.value = true
        compose.waitUntil(2_000) { focused(Destination.Movies.label) }
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals(false, expanded.value)
        assertEquals(emptyList<Destination>(), picked)
    }
}
