package tv.lumen.browse.data

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.standin.StandInWeb

/** J13/J14: a movie's sources resolved across the stand-in providers, with its captions. */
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
    fun movieResolvesAcrossProvidersInRankOrderWithCaptions() {
        // VixSrc lacks 1001 in the stand-in data, so it drops out; the rest all reach 1080p and order by provider rank.
        val ready = runBlocking {
            CatalogRepository.resolvePlayback(PlaybackRequest(CatalogItem(id = "1001", title = "The Glass Harbor", subjectType = SubjectTypeMovie)))
        } as PlaybackState.Ready
        assertEquals(setOf(ProviderVidspark), ready.sources.map { it.provider }.toSet())
        assertEquals(1080, ready.sources[ready.defaultIndex].height)
        assertEquals(
            listOf(ProviderMoviesApi, ProviderCineby, ProviderVidrock, ProviderMovieBox),
            ready.failoverSources.map { it.provider }.distinct(),
        )
        assertEquals("english", CatalogRepository.normalizeCaptionLanguage(ready.captions.first()))
        assertTrue(ready.captions.any { it.id.startsWith("os-") })
        assertTrue(ready.captions.any { it.id.startsWith("vidrock-") })
    }

    @Test
    fun animeEpisodeResolvesThroughTheAnimeEngine() {
        val item = CatalogItem(id = "3001", title = "Starlit Blade Academy", genres = "Anime, Animation", subjectType = SubjectTypeTv)
        val ready = runBlocking { CatalogRepository.resolvePlayback(PlaybackRequest(item, season = 2, episode = 3)) } as PlaybackState.Ready
        assertEquals("reanime-170012-sub-3-auto", ready.sources.first().streamId)
        assertEquals(1080, ready.sources[ready.defaultIndex].height)
    }
}
