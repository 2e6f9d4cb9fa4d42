package tv.lumen.browse.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.DeviceServices
import tv.lumen.browse.standin.FirebaseHosts
import tv.lumen.browse.standin.StandInWeb
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val published = FirebaseHosts.templateFile

    @Before
    fun setUp() {
        // In the test, not @BeforeClass: the JVM's default TLS must be made once Robolectric's Conscrypt is in.
        StandInWeb.start()
        DeviceServices.installProviders(app)
    }

    @After
    fun tearDown() {
        FirebaseHosts.templateFile = published
        // The next test's manifest provider then initialises Firebase for its own application.
        FirebaseApp.clearInstancesForTest()
    }

    @Test
    fun updateOfferedByRemoteConfigIsReturned() {
        val info = DeviceServices.runOnMain(app) { UpdateManager.fetchAvailableUpdate() }
        assertEquals(AppUpdateInfo(37, "1.6.0", "https://apphub.example/download/lumen-tv-1.6.0.apk",
            "Faster start on older TVs.\nSubtitles remember their size.\nNotes: https://apphub.example/lumen"), info)
    }

    @Test
    fun installedVersionIsNotOffered() {
        FirebaseHosts.templateFile = File.createTempFile("remote-config", ".json").apply {
            writeText(published.readText().replace("\\\"versionCode\\\":37", "\\\"versionCode\\\":36"))
        }
        assertNull(DeviceServices.runOnMain(app) { UpdateManager.fetchAvailableUpdate() })
    }
}
