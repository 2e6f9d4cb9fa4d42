package tv.lumen.browse

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.provider.FirebaseInitProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.json.JSONObject
import tv.lumen.browse.core.CrashLogger
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.LumenAnalytics
import tv.lumen.browse.data.vidspark.VidsparkIndex
import tv.lumen.browse.standin.StandInWeb

@RunWith(RobolectricTestRunner::class)
class LumenApplicationTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startWeb() {
            StandInWeb.start()
        }
    }

    /** The start's deferred services run on the served Firebase parts; screen events reach the diagnostics document. */
    @Test fun startRunsDeferredServicesAndDiagnosticsCarryScreenEvents() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<LumenApplication>()
        // Robolectric leaves the manifest's providers alone; the device would have run this one before onCreate.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "tv.lumen.browse.firebaseinitprovider")
        assertEquals(listOf(FirebaseApp.DEFAULT_APP_NAME), FirebaseApp.getApps(app).map { it.name })
        withTimeout(10_000) { app.updateCheckDone.first { it } }

        LumenAnalytics.logScreen("home")
        CrashLogger.uploadDiagnostics(force = true)
        val deviceId = app.getSharedPreferences("lumen_diag", Context.MODE_PRIVATE).getString("device_id", null)!!
        val doc = FirebaseFirestore.getInstance().collection("diagnostics").document(deviceId).get(Source.SERVER).await()
        val events = doc.get("events") as List<*>
        assertTrue(events.toString(), events.any { it.toString().contains("app: open v1.5.9") })
        assertTrue(events.toString(), events.last().toString().endsWith("screen: home"))
        assertEquals("1.5.9", doc.getString("appVersion"))
    }

    /** The start's warm-up replaces the vidspark index's seed with the full refresh over every sort, on disk too. */
    @Test fun warmUpRunsTheVidsparkIndexFullRefresh() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<LumenApplication>()
        VidsparkIndex.ensureReady(app)
        CatalogRepository.warmUp(app) { _, _ -> }
        val asked = { kind: String, sort: String -> StandInWeb.served.any { "/catalog/$kind?sort=$sort&page=2" in it } }
        withTimeout(20_000) { while (VidsparkIndex.seedOnly || !asked("tv", "views_all")) delay(100) }
        for (kind in listOf("movie", "tv")) for (sort in listOf("views_day", "latest", "views_all")) assertTrue("$kind $sort", asked(kind, sort))
        val saved = JSONObject(VidsparkIndex.cacheFile(app).readText())
        assertEquals(VidsparkIndex.movieQualities.size, saved.getJSONObject("movies").length())
        // Every carried movie, in the full "latest" order (the seed reads one sort, the launch refresh one page).
        assertEquals(VidsparkIndex.movieQualities.size, saved.getJSONArray("latestMovies").length())
    }
}
