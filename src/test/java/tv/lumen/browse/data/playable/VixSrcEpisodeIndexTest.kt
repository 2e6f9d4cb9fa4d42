package tv.lumen.browse.data.playable

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.data.vixsrc.VixSrcCatalogIndex
import tv.lumen.browse.standin.StandInWeb

/** The VixSrc indexes loaded from the title lists: aired episode slots per show, IMDb ids per title. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VixSrcEpisodeIndexTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startWeb() {
            StandInWeb.start()
        }
    }

    @Test
    fun indexesHoldAiredSlotsAndImdbIds() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        VixSrcEpisodeIndex.ensureReady(ctx)
        // Harrow Street: seasons of 5 and 4 episodes, and the weekly third season at its third episode.
        val slots = VixSrcEpisodeIndex.slotsFor(2001).orEmpty()
        assertEquals(12, slots.size)
        assertTrue(3 to 3 in slots)
        assertFalse(3 to 4 in slots)
        assertEquals(emptySet<Pair<Int, Int>>(), VixSrcEpisodeIndex.slotsFor(1))
        coroutineScope { VixSrcCatalogIndex.warm(this, ctx) }
        assertEquals("tt9202001", VixSrcCatalogIndex.imdbFor(2001))
    }
}
