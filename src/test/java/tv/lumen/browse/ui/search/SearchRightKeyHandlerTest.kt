/*
 * Tests SearchRightKeyHandler by handing it plain Compose state holders and reading them back
 * after each key. Key-ups and other keys are not consumed. A RIGHT while results are empty only
 * marks the move pending. Once results exist, RIGHT moves to the Results area.
 */
package tv.lumen.browse.ui.search

import android.app.Application
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.data.CatalogItem

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchRightKeyHandlerTest {
    /**
     * Wraps a platform KeyEvent as a Compose KeyEvent, the type the handler takes.
     */
    private fun key(action: Int, code: Int) = KeyEvent(NativeKeyEvent(action, code))

    /** Right from a keyboard edge waits while there are no results, then focuses the stored card clamped into the list. */
    @Test fun rightWaitsForResultsThenFocusesTheClampedCard() {
        val results = mutableStateOf(emptyList<CatalogItem>())
        val pending = mutableStateOf(false)
        // 7 lies past the end of the five results added later, so the card must be clamped to the
        // last index, 4.
        val resultIndex = mutableIntStateOf(7)
        val area = mutableStateOf(SearchFocusArea.Keyboard)
        val gridIndex = mutableIntStateOf(0)
        val token = mutableIntStateOf(0)
        val handler = SearchRightKeyHandler(results, pending, resultIndex, area, gridIndex, token)

        assertFalse(handler(key(NativeKeyEvent.ACTION_UP, NativeKeyEvent.KEYCODE_DPAD_RIGHT)))
        assertFalse(handler(key(NativeKeyEvent.ACTION_DOWN, NativeKeyEvent.KEYCODE_DPAD_LEFT)))
        assertTrue(handler(key(NativeKeyEvent.ACTION_DOWN, NativeKeyEvent.KEYCODE_DPAD_RIGHT)))
        // With no results the key is still consumed, but only pending changes; area and token stay
        // as they were.
        assertTrue(pending.value)
        assertEquals(SearchFocusArea.Keyboard, area.value)
        assertEquals(0, token.intValue)

        results.value = List(5) { CatalogItem("$it", "Title $it") }
        assertTrue(handler(key(NativeKeyEvent.ACTION_DOWN, NativeKeyEvent.KEYCODE_DPAD_RIGHT)))
        assertFalse(pending.value)
        assertEquals(SearchFocusArea.Results, area.value)
        assertEquals(4, gridIndex.intValue)
        assertEquals(4, resultIndex.intValue)
        // The token goes from 0 to 1 on the focus move, and the clamped 4 is written back into
        // resultIndex too.
        assertEquals(1, token.intValue)
    }
}
