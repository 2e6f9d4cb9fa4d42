/*
 * Exercises the update check and a failed download. StandInWeb serves a Remote Config template
 * from FirebaseHosts.templateFile, and publish() swaps that pointer to an edited temporary copy.
 * tearDown restores the original and clears FirebaseApp instances, so each setUp's
 * installProviders initialises Firebase again. Calls that touch Firebase or the update UI state
 * run through DeviceServices.runOnMain.
 */
package tv.lumen.browse.data

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.lumen.browse.DeviceServices
import tv.lumen.browse.standin.FirebaseHosts
import tv.lumen.browse.standin.StandInWeb
import tv.lumen.browse.ui.update.UpdatePane
import tv.lumen.browse.ui.update.runDownload
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Captured before any test swaps the file, so tearDown can put the original back.
     */
    private val published = FirebaseHosts.templateFile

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
        FirebaseHosts.templateFile = published
        // The next test's manifest provider then initialises Firebase for its own application.
        FirebaseApp.clearInstancesForTest()
    }

    /** Publishes the template with a newer app_update. */
    private fun publish(versionCode: Int, versionName: String) {
        // app_update's defaultValue.value holds JSON encoded as a string, so it is parsed, edited
        // and written back as a string.
        val t = JSONObject(published.readText())
        val update = t.getJSONObject("parameters").getJSONObject("app_update").getJSONObject("defaultValue")
        update.put("value", JSONObject(update.getString("value")).put("versionCode", versionCode).put("versionName", versionName).toString())
        // The template's versionNumber is bumped by one and kept as a string, for example "5"
        // becomes "6", so the swapped file reads as a new publish.
        t.getJSONObject("version").put("versionNumber", (t.getJSONObject("version").getLong("versionNumber") + 1).toString())
        FirebaseHosts.templateFile = File.createTempFile("remote-config", ".json").apply { writeText(t.toString()) }
    }

    @Test
    fun updateOfferedByRemoteConfigIsReturned() {
        publish(37, "1.6.0")
        val info = DeviceServices.runOnMain(app) { UpdateManager.fetchAvailableUpdate() }
        // Only versionCode and versionName were edited. The download URL and notes come from the
        // published template unchanged.
        assertEquals(AppUpdateInfo(37, "1.6.0", "https://apphub.example/download/lumen-tv-1.5.9.apk",
            "Faster start on older TVs.\nSubtitles remember their size.\nNotes: https://apphub.example/lumen"), info)
    }

    @Test
    fun installedVersionIsNotOffered() {
        // Without publish(), the template's update does not exceed the installed version, so
        // nothing is offered.
        assertNull(DeviceServices.runOnMain(app) { UpdateManager.fetchAvailableUpdate() })
    }

    @Test
    fun failedDownloadReturnsToThePromptWithItsError() {
        val error = mutableStateOf<String?>(null)
        val pane = mutableStateOf(UpdatePane.Downloading)
        // The URL names a file that does not exist, so the download fails.
        val info = AppUpdateInfo(37, "1.6.0", "https://apphub.example/download/missing.zip", "")
        DeviceServices.runOnMain(app) { runDownload(app, info, error, pane, mutableStateOf(-1L), mutableIntStateOf(0)) }
        // On failure the pane returns from Downloading to Prompt and the error text is set.
        assertEquals(UpdatePane.Prompt to "Download failed. Try again.", pane.value to error.value)
        // No activity was started, so no installer was launched.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
