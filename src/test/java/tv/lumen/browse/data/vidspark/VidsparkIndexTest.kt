package tv.lumen.browse.data.vidspark

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.standin.StandInResponse
import tv.lumen.browse.standin.StandInWeb

/** The launch refresh of the vidspark index: latest order, upgrades, badges and the negative cache. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VidsparkIndexTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startWeb() {
            StandInWeb.start()
        }
    }

    @Test
    fun launchRefreshOrdersLatestAndUpgradesAndGivesBadges() = runBlocking {
        VidsparkIndex.ensureLaunchRefreshed(ApplicationProvider.getApplicationContext())
        // Newest first; the upgrades newest first too (Paper Lanterns was upgraded after Northbound Freight).
        assertEquals(listOf(1001, 1041, 1002), VidsparkIndex.latestMovieIds().take(3))
        assertEquals(listOf(1003, 1004), VidsparkIndex.upgradedMovieIds())
        assertEquals("CAM", VidsparkIndex.lumenBadge(1001))
        assertEquals("HD", VidsparkIndex.lumenBadge(1004))
        assertEquals("", VidsparkIndex.lumenBadge(1040))
        // A title the index does not carry is asked once, then answered from the negative cache.
        val asked = { StandInWeb.served.count { it.contains("/catalog/movie/1040") } }
        val before = asked()
        assertFalse(VidsparkIndex.verifyAndAllow(1040, false))
        assertFalse(VidsparkIndex.verifyAndAllow(1040, false))
        assertEquals(before + 1, asked())
    }

    /** A refresh whose list pages after the first fail keeps the titles it had. */
    @Test
    fun refreshWithFailedPagesKeepsTheTitlesItHad() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Context>()
        VidsparkIndex.lock.withLock { VidsparkIndex.refreshLocked(app) }
        val movies = VidsparkIndex.movieQualities.keys
        val host = "vidspark.to/api/vidora/v1/catalog"
        val index = StandInWeb.hosts.getValue(host)
        StandInWeb.hosts[host] = { req -> if (req.query["page"] in listOf(null, "1")) index(req) else StandInResponse(500, ByteArray(0)) }
        try {
            VidsparkIndex.lock.withLock { VidsparkIndex.refreshLocked(app) }
        } finally {
            StandInWeb.hosts[host] = index
        }
        assertEquals(movies, VidsparkIndex.movieQualities.keys)
    }
}
