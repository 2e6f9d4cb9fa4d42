package tv.lumen.browse.ui.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDownloadManager
import tv.lumen.browse.DeviceServices
import tv.lumen.browse.data.AppUpdateInfo
import tv.lumen.browse.data.UpdateManager
import tv.lumen.browse.standin.StandInWeb
import tv.lumen.browse.ui.theme.LumenTheme
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", application = android.app.Application::class)
class UpdateGateTest {
    private val info = AppUpdateInfo(40, "4.0", "https://apphub.example/download/lumen.apk", "Faster start")
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()
    private val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    @Before
    fun setUp() {
        DeviceServices.installProviders(activity)
    }

    /** Disposes the gate and drains the main looper, so no coroutine of this test is left queued for the next. */
    @After
    fun close() {
        controller.pause().stop().destroy()
        runUntil(300)
    }

    /** Runs the main looper while UpdateManager's IO polling works, until [done] or [limitMs]. */
    private fun runUntil(limitMs: Long = 5000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + limitMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    private fun press(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun node(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::node)
        }
        fun walk(v: View) {
            if (v is RootForTest) node(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    private fun startDownload(): ShadowDownloadManager.ShadowRequest {
        activity.setContent { LumenTheme { UpdateGate(info = info) } }
        runUntil(3000) { activity.window.decorView.findFocus() != null }
        assertTrue(texts().containsAll(listOf("New Update Is Available", "Version 4.0", "Update now")))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue("no download enqueued", runUntil { shadowOf(dm).requestCount == 1 })
        val id = (0L..9L).first { shadowOf(dm).getRequest(it) != null }
        val request = shadowOf(shadowOf(dm).getRequest(id))
        assertEquals(info.downloadUrl, request.uri.toString())
        return request
    }

    companion object {
        @JvmStatic @BeforeClass
        fun startWeb() {
            StandInWeb.start()
        }
    }

    @Test
    fun updateNowDownloadsThenStartsTheInstallerThroughTheFileProvider() {
        val request = startDownload()
        request.totalSize = 2000
        request.bytesSoFar = 1000
        request.status = DownloadManager.STATUS_RUNNING
        assertTrue(runUntil { "50%" in texts() })
        // The device's download service fetches the file from the stand-in web, then reports success.
        DeviceServices.completeDownloads(activity)
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, request.status)
        val app = shadowOf(activity.application)
        var started: Intent? = null
        assertTrue(runUntil { app.nextStartedActivity?.also { started = it } != null })
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("content", started!!.data!!.scheme)
        assertEquals("tv.lumen.browse.fileprovider", started!!.data!!.authority)
    }

    @Test
    fun aFinishedDownloadWithoutTheFileReturnsToThePromptWithAnError() {
        val request = startDownload()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        assertTrue(runUntil { "Download finished, but install could not start" in texts() })
        assertTrue("Update now" in texts())
    }

    @Test
    fun cancelRemovesTheDownloadAndShowsThePromptAgain() {
        startDownload()
        assertTrue(runUntil(1000) { "Downloading update" in texts() })
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(runUntil { shadowOf(dm).requestCount == 0 && "Update now" in texts() })
    }
}
