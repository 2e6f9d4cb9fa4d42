package tv.lumen.browse.ui.detail

import android.app.Application
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.focus.FocusRequester
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.SeasonItem
import tv.lumen.browse.data.SubjectTypeMovie
import tv.lumen.browse.data.SubjectTypeTv
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.standin.StandInWeb
import tv.lumen.browse.ui.ComposeScreens

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class DetailScreenTest {
    /**
     * Collects each request the screen hands to its play callback, so tests read played.single()
     * after one press or played.last() after several.
     */
    private val played = ArrayList<PlaybackRequest>()
    private val movie = CatalogItem(id = "1001", title = "The Glass Harbor", subjectType = SubjectTypeMovie)
    private val series = CatalogItem(id = "2001", title = "Harrow Street", subjectType = SubjectTypeTv)

    @Before fun library() {
        StandInWeb.start()
        UserLibrary.init(ApplicationProvider.getApplicationContext<Application>())
        UserLibrary.unbindToGuest()
    }

    /**
     * Builds a fresh activity per call, so one test can open the same item twice and see the
     * progress saved in between; only the play callback is wired, and to played.
     */
    private fun open(item: CatalogItem): ComposeScreens {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { DetailScreen(item, {}, {}, { played += it }, FocusRequester(), interceptBack = true, startWithEpisodes = false) }
        return ComposeScreens(activity).also { it.settle(800) }
    }

    /** Resume on a movie hands over its saved position; the My list button adds and removes it. */
    @Test fun movieResumesAndTogglesMyList() {
        // Seeds a position of 90_000 ms, which the test expects Resume to pass on unchanged as
        // startPositionMs.
        UserLibrary.upsertProgress(movie, 0, 0, "", 90_000, 6_000_000)
        val screen = open(movie)
        // The failure message carries the rendered texts, so a missing label shows what was on
        // screen instead.
        assertTrue(screen.texts().toString(), screen.settleUntil { "Resume" in screen.texts() && "Cast" in screen.texts() })
        assertTrue(screen.texts().toString(), screen.texts().any { it.startsWith("A harbor pilot finds a sealed letter") })
        // CENTER acts on the initially focused button, here Resume.
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(90_000L, played.single().startPositionMs)
        assertEquals(false, played.single().isEpisode)
        // RIGHT moves from Resume to the My list button.
        screen.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(UserLibrary.isOnList("1001"))
        // After adding, the same button's label flips, and pressing it again removes the item.
        assertTrue(screen.settleUntil { "Remove from My list" in screen.texts() })
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(!UserLibrary.isOnList("1001"))
    }

    /** A series plays S1E1 first, then resumes the episode last watched; the panel moves between seasons and episodes. */
    @Test fun seriesPlaysFirstEpisodeThenResumesAndPicksEpisodes() {
        // No progress is saved for this series yet, so the first CENTER must start season 1,
        // episode 1.
        val fresh = open(series)
        assertTrue(fresh.texts().toString(), fresh.settleUntil { "Episodes" in fresh.texts() })
        fresh.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1 to 1, played.last().season to played.last().episode)

        // Saves season 2, episode 3 at 120_000 ms; reopening the series must now offer Resume at
        // exactly that point.
        UserLibrary.upsertProgress(series, 2, 3, "Ash Wednesday", 120_000, 3_000_000)
        val screen = open(series)
        assertTrue(screen.settleUntil { "Resume" in screen.texts() && "Episodes" in screen.texts() })
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(Triple(2, 3, 120_000L), Triple(played.last().season, played.last().episode, played.last().startPositionMs))

        // Episodes opens on the resumed season; RIGHT enters its first episode.
        screen.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // CENTER on the Episodes button opens the panel rather than playing or toggling My list,
        // as the next two checks show.
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(screen.texts().toString(), screen.settleUntil { "Season 3" in screen.texts() })
        assertEquals(false, UserLibrary.isOnList("2001"))
        screen.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Season 2, the resumed season, is the one the panel opened on, so its first episode is
        // S2E1.
        assertEquals(2 to 1, played.last().season to played.last().episode)
        // LEFT returns to the season, DOWN picks the next one, RIGHT enters its first episode.
        screen.press(KeyEvent.KEYCODE_DPAD_LEFT)
        screen.press(KeyEvent.KEYCODE_DPAD_DOWN)
        screen.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // DOWN from season 2 lands on season 3, so its first episode plays as S3E1.
        assertEquals(3 to 1, played.last().season to played.last().episode)
    }

    /** Progress on an episode the seasons don't list is not resumed; Play starts S1E1 at that episode's own position. */
    @Test fun seriesSkipsUnlistedResumeAndStartsFirstEpisodeAtItsOwnPosition() {
        val orbit = CatalogItem(id = "2002", title = "Orbit Nine", subjectType = SubjectTypeTv)
        UserLibrary.upsertProgress(orbit, 1, 1, "", 40_000, 3_000_000)
        // Gives the two saves distinct times, so S9E9 is the one watched last.
        Thread.sleep(5)
        UserLibrary.upsertProgress(orbit, 9, 9, "", 70_000, 3_000_000)
        val screen = open(orbit)
        assertTrue(screen.texts().toString(), screen.settleUntil { "Play" in screen.texts() && "Episodes" in screen.texts() })
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // S9E9 is not among the listed seasons, so Play falls back to S1E1 and uses that episode's
        // own 40_000 ms, not the later 70_000 ms.
        assertEquals(Triple(1, 1, 40_000L), Triple(played.last().season, played.last().episode, played.last().startPositionMs))
    }

    /** A series whose seasons list no episodes yet plays as a plain request, with no position. */
    @Test fun seriesWithEmptySeasonsPlaysAPlainRequest() {
        // With seasons that list no episodes and a null third argument, no episode can be chosen;
        // -1 marks a request with no start position.
        val request = playRequestFor(series, listOf(SeasonItem(1, emptyList()), SeasonItem(2, emptyList())), null)
        assertEquals(false, request.isEpisode)
        assertEquals(-1L, request.startPositionMs)
    }
}
