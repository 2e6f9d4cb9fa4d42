/*
 * Drives CatalogRepository.resolvePlayback end to end against the hosts StandInWeb serves, started
 * once before the class runs. ready() blocks on the suspend call and casts the result, so any
 * state other than Ready fails with a ClassCastException. The cases check which provider's quality
 * ladder becomes the menu, which providers remain for failover and in what order, how captions
 * from several sources are merged, and that a season and episode reach the stream URL.
 */
package tv.lumen.browse.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.standin.StandInWeb

/** CatalogRepository.resolvePlayback over the stand-in provider hosts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaybackResolveTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startWeb() {
            StandInWeb.start()
        }
    }

    private fun ready(request: PlaybackRequest): PlaybackState.Ready =
        runBlocking { CatalogRepository.resolvePlayback(request) } as PlaybackState.Ready

    @Test
    fun movieTakesTheMenuFromTheTopRankedProviderAndKeepsTheRestAsFailover() {
        val state = ready(PlaybackRequest(CatalogItem(id = "1002", title = "Iron Meridian", subjectType = SubjectTypeMovie)))
        // Every provider reaches 1080p, so the provider rank decides; the stand-in vidrock lacks the title.
        assertEquals(listOf("Auto", "FHD 1080p", "HD 720p", "SD 480p"), state.sources.map { it.label })
        // The whole menu comes from one provider rather than mixing rungs across providers.
        assertTrue(state.sources.all { it.provider == ProviderVidspark })
        assertEquals(0, state.defaultIndex)
        // distinct() collapses each provider's several rungs to one entry, so this list reads as
        // the failover order after the leader. ProviderVidrock is absent because it lacks the
        // title.
        assertEquals(listOf(ProviderMoviesApi, ProviderCineby, ProviderVixSrc, ProviderMovieBox), state.failoverSources.map { it.provider }.distinct())
        // Provider and OpenSubtitles captions, each file once, English first.
        val ids = state.captions.map { it.id }
        assertEquals("English", state.captions.first().label)
        // Equal sizes mean no caption URL appears twice.
        assertEquals(state.captions.size, state.captions.map { it.url }.distinct().size)
        // The id list is the failure message, and the prefixes tie each caption to the source that
        // produced it.
        assertTrue(ids.toString(), ids.any { it.startsWith("vidspark-") } && ids.any { it.startsWith("vidup-") } && ids.any { it.startsWith("os-") })
    }

    @Test
    fun providersLackingTheTitleAreSkippedAndTheNextRankLeads() {
        // The stand-in vidspark and MovieBox lack this one.
        val state = ready(PlaybackRequest(CatalogItem(id = "1005", title = "Saltwater Kings", subjectType = SubjectTypeMovie)))
        // With ProviderVidspark lacking the title, ProviderMoviesApi supplies the whole menu.
        // ProviderMovieBox is also absent from failover.
        assertTrue(state.sources.all { it.provider == ProviderMoviesApi })
        assertEquals(listOf(ProviderCineby, ProviderVidrock, ProviderVixSrc), state.failoverSources.map { it.provider }.distinct())
    }

    @Test
    fun anEpisodeResolvesItsOwnStreams() {
        // The trailing 1 and 2 are the season and episode. The path segment t2001-1-2 carries the
        // id, season and episode.
        val state = ready(PlaybackRequest(CatalogItem(id = "2001", title = "Harrow Street", subjectType = SubjectTypeTv), 1, 2))
        assertTrue(state.sources.first().url, state.sources.first().url.contains("/hls/t2001-1-2/"))
        // ProviderVixSrc contributes nothing for this episode.
        assertTrue(state.failoverSources.none { it.provider == ProviderVixSrc })
    }
}
