package tv.lumen.browse

import android.content.Intent
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.lumen.browse.data.Destination
import tv.lumen.browse.standin.FirebaseHosts
import tv.lumen.browse.standin.StandInWeb
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LumenAppTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startStandIns() {
            StandInWeb.start()
        }
    }

    private lateinit var app: StartedApp
    private val published = FirebaseHosts.templateFile

    @After
    fun tearDown() {
        app.close()
        FirebaseHosts.templateFile = published
        // The next test's manifest provider then initialises Firebase (and Remote Config) for its own application.
        FirebaseApp.clearInstancesForTest()
    }

    private fun texts() = app.texts().map { it.second }

    /** The side nav's destination that has the focus, if the nav is open. */
    private fun railFocus() = texts().firstNotNullOfOrNull { t -> Destination.entries.firstOrNull { t == it.label + "  <focused>" } }

    private fun key(code: Int, settleMs: Long = 300) {
        app.press(code)
        app.runUntil(settleMs) { false }
    }

    /** Waits for [text] on screen and, for the native browse tabs, for [tab] to be the one shown. */
    private fun at(text: String, tab: Destination? = null) {
        val shown = app.runUntil(15_000) {
            texts().any { it == text || it.removeSuffix("  <focused>") == text } &&
                (tab == null || (app.activity as FragmentActivity).supportFragmentManager.fragments.singleOrNull { it.isVisible }?.tag == "browse_native_${tab.name}")
        }
        assertTrue("\"$text\" ${tab ?: ""} not shown: ${texts()}", shown)
    }

    /** LEFT until the side nav has the focus (a first press may only give the screen its focus), then to [dest] and CENTER. */
    private fun open(dest: Destination) {
        for (i in 0 until 4) {
            if (railFocus() != null) break
            app.press(KeyEvent.KEYCODE_DPAD_LEFT)
            app.runUntil(1500) { railFocus() != null }
        }
        val steps = dest.ordinal - (railFocus() ?: error("the side nav did not open: ${texts()}")).ordinal
        repeat(abs(steps)) { key(if (steps > 0) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP) }
        assertEquals(dest, railFocus())
        key(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** The splash hands over to the auth gate, the guest enters Home, each side nav destination opens its screen, BACK retraces. */
    @Test
    fun guestOpensEachDestinationFromTheSideNavAndBackRetracesTheWay() {
        app = StartedApp.start()
        assertTrue("the splash did not hand over to LumenApp", app.handedOver)
        at("Welcome to Lumen")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        at("New Releases", Destination.Home)
        open(Destination.Home)
        at("New Releases", Destination.Home)
        open(Destination.Movies)
        at("New Releases", Destination.Movies)
        open(Destination.TvSeries)
        at("New Series", Destination.TvSeries)
        open(Destination.Genres)
        at("View all", Destination.Genres)
        open(Destination.MyBoard)
        at("Continue watching")
        key(KeyEvent.KEYCODE_BACK)
        at("View all", Destination.Genres)
        open(Destination.MyList)
        at("Nothing here yet", Destination.MyList)
        for ((text, tab) in listOf("View all" to Destination.Genres, "New Series" to Destination.TvSeries,
            "New Releases" to Destination.Movies, "New Releases" to Destination.Home)) {
            key(KeyEvent.KEYCODE_BACK)
            at(text, tab)
        }
        open(Destination.Search)
        // BACK leaves search once the keyboard has the focus.
        at("Space  <focused>")
        key(KeyEvent.KEYCODE_BACK)
        at("New Releases", Destination.Home)
    }

    /** With a newer app_update published, the app starts into UpdateGate; Update now fires the installer. */
    @Test
    fun offeredUpdateStartsIntoTheGateWhoseUpdateNowStartsTheInstaller() {
        val t = JSONObject(published.readText())
        val update = t.getJSONObject("parameters").getJSONObject("app_update").getJSONObject("defaultValue")
        update.put("value", JSONObject(update.getString("value")).put("versionCode", 37).put("versionName", "1.6.0").toString())
        FirebaseHosts.templateFile = File.createTempFile("remote-config", ".json").apply { deleteOnExit(); writeText(t.toString()) }
        app = StartedApp.start()
        at("Version 1.6.0")
        at("Update now  <focused>")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // The device's download service fetches the file (StartedApp.runUntil), then the gate starts the installer.
        var started: Intent? = null
        assertTrue(app.runUntil(15_000) { shadowOf(app.activity.application).nextStartedActivity?.also { started = it } != null })
        val uri = started!!.data!!
        assertEquals(Intent.ACTION_VIEW, started?.action)
        assertEquals("content" to "tv.lumen.browse.fileprovider", uri.scheme to uri.authority)
    }
}
