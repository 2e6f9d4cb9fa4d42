/*
 * Resolves an anime episode through CatalogRepository.resolvePlayback, which routes items with
 * anime genres to the anime engine. The first source's streamId shows that engine answered, and
 * the default source's height shows which rung is picked.
 */
package tv.lumen.browse.data

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.standin.StandInWeb

/** An anime title's playback goes through the anime engine inside CatalogRepository.resolvePlayback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResolvePlaybackTest {
    companion object {
        @JvmStatic @BeforeClass
        fun web() {
            StandInWeb.start()
        }
    }

    @Test
    fun animeEpisodeResolvesThroughTheAnimeEngine() {
        val item = CatalogItem(id = "3001", title = "Starlit Blade Academy", genres = "Anime, Animation", subjectType = SubjectTypeTv)
        // The item's genres include "Anime", and season 2, episode 3 is requested.
        val ready = runBlocking { CatalogRepository.resolvePlayback(PlaybackRequest(item, season = 2, episode = 3)) } as PlaybackState.Ready
        // The streamId is built from provider, anime id, audio, episode and rung. Catalog id 3001
        // season 2 becomes anime id 170012.
        assertEquals("reanime-170012-sub-3-auto", ready.sources.first().streamId)
        // defaultIndex is read rather than assumed to be 0, and the source it points at is the
        // 1080 rung.
        assertEquals(1080, ready.sources[ready.defaultIndex].height)
    }
}
