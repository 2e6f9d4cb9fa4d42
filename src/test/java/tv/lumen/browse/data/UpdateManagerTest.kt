package tv.lumen.browse.data

import android.os.Looper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.lumen.browse.standin.GoogleHosts
import tv.lumen.browse.standin.StandInWeb

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateManagerTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startWeb() {
            StandInWeb.start()
        }
    }

    @Test
    fun newerAppUpdateFromRemoteConfigIsOffered() {
        // The device runs the manifest's FirebaseInitProvider at start; Robolectric leaves providers alone.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "tv.lumen.browse.firebaseinitprovider")
        GoogleHosts.parameters["app_update"] =
            """{"versionCode":37,"versionName":"1.6.0","downloadUrl":"https://apphub.example/download/lumen-1.6.0.apk","changelog":"x"}"""
        // Firebase finishes some of its work on the main looper, so the fetch runs elsewhere while this thread idles it.
        @Suppress("OPT_IN_USAGE")
        val update = GlobalScope.async { UpdateManager.fetchAvailableUpdate() }
        val end = System.currentTimeMillis() + 30_000
        while (!update.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(37, update.getCompleted()?.versionCode)
        assertEquals("https://apphub.example/download/lumen-1.6.0.apk", update.getCompleted()?.downloadUrl)
    }
}
