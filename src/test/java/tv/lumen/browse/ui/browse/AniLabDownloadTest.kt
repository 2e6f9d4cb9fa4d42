package tv.lumen.browse.ui.browse

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.lumen.browse.DeviceServices
import tv.lumen.browse.standin.StandInResponse
import tv.lumen.browse.standin.StandInWeb
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AniLabDownloadTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The handler is captured when the test is constructed, so tearDown can restore it after a
     * test swaps it out.
     */
    private val hub = StandInWeb.hosts.getValue("apphub.example")
    /**
     * A getter, so the path is worked out again on each use.
     */
    private val apk get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "anilab-tv.apk")

    companion object {
        @JvmStatic @BeforeClass
        fun startWeb() {
            StandInWeb.start()
        }
    }

    @Before
    fun setUp() {
        DeviceServices.installProviders(app)
    }

    @After
    fun tearDown() {
        StandInWeb.hosts["apphub.example"] = hub
    }

    @Test
    fun aniLabApkIsCheckedAndHandedToTheInstaller() {
        val progress = ArrayList<Int>()
        // The call runs through runOnMain, and its Boolean result is the one asserted.
        assertTrue(DeviceServices.runOnMain(app) { downloadAndInstallAniLab(app) { progress += it } })
        assertEquals(100, progress.last())
        assertTrue(apk.length() >= 100_000)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The file is handed over as a content URI under the downloads path, not as a file path.
        assertEquals(Uri.parse("content://tv.lumen.browse.fileprovider/downloads/anilab-tv.apk"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun bodyThatIsNotAZipIsRefusedAndDeleted() {
        // The 150 000 bytes of 'x' are more than the 100 000 the first test expects of a real APK.
        // That way the refusal rests on the body not being a zip.
        StandInWeb.hosts["apphub.example"] = { StandInResponse(200, ByteArray(150_000) { 'x'.code.toByte() }, "application/octet-stream") }
        assertFalse(DeviceServices.runOnMain(app) { downloadAndInstallAniLab(app) {} })
        assertFalse(apk.exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
