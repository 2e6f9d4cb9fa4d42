/*
 * Calls each provider fetch that the playback resolve starts directly, without CatalogRepository
 * in between, over the hosts StandInWeb serves. Movies pass season and episode as 0, and
 * StandInWeb.served records requested paths, so a test can prove a server was never contacted. The
 * cases cover language filtering on Vidspark and VixSrc, Cineby's server and caption choice,
 * MovieBox's title lookup, and the OpenSubtitles merge.
 */
package tv.lumen.browse.data

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.standin.StandInWeb

/** The provider jobs the playback resolve starts, against the stand-in provider hosts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProviderSourcesTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startWeb() {
            StandInWeb.start()
        }
    }

    private val ironMeridian = CatalogItem(id = "1002", title = "Iron Meridian")

    @Test
    fun vidsparkSkipsTheOtherLanguageServerAndListsAutoThenRungsTallestFirst() = runBlocking {
        // The arguments are the numeric id, season 0 and episode 0 for a movie, the language "en"
        // and the catalog item.
        val sources = fetchVidsparkSources(1002, 0, 0, "en", ironMeridian)
        assertEquals(listOf("Auto", "FHD 1080p", "HD 720p", "SD 480p"), sources.map { it.label })
        assertTrue(sources.all { it.provider == ProviderVidspark && "/en/" in it.url })
        // No request reached the "hi" path, so the other-language server is skipped before
        // fetching, not fetched and then discarded.
        assertTrue(StandInWeb.served.none { "m1002-0-0/hi/" in it })
    }

    @Test
    fun vixSrcNeedsAnAudioTrackInTheExpectedLanguage() = runBlocking {
        val episode = fetchVixSrcSources(2002, 1, 3, "en", ironMeridian)
        assertEquals("Auto", episode.first().label)
        // The Auto URL must carry both a token parameter and "&h=1".
        assertTrue(episode.first().url, "token=" in episode.first().url && "&h=1" in episode.first().url)
        // Asking for French on the same episode yields an empty list rather than an error.
        assertEquals(emptyList<PlaybackSource>(), fetchVixSrcSources(2002, 1, 3, "fr", ironMeridian))
    }

    @Test
    fun cinebyPrefersTheFastServerWithCaptionsAndKeepsThemForTheCaptionFetch() = runBlocking {
        // Unlike the fetch functions, the argument order here is id, item, season, episode,
        // language. The first source is the 1080 rung.
        val sources = CinebyPlaybackJob(2001, CatalogItem(id = "2001", title = "Harrow Street"), 3, 2, "en").run()
        assertEquals(1080, sources.first().height)
        // The caption fetch returns the tracks that were kept, in the order en, it.
        assertEquals(listOf("en", "it"), fetchCinebyCaptions(2001, 3, 2).map { it.language })
    }

    @Test
    fun movieBoxLooksTheTitleUpWhenTheItemHasNoSlug() = runBlocking {
        val sources = MovieBoxPlaybackJob(ironMeridian, 1002, 0, 0).run()
        assertEquals(listOf(1080, 720), sources.map { it.height })
        // 128 minutes is 7,680 seconds, reported on every MovieBox source.
        assertTrue(sources.all { it.provider == ProviderMovieBox && it.durationSeconds == 128 * 60 })
    }

    @Test
    fun openSubtitlesMergesTheEnglishAndFullSearchesWithoutRepeats() = runBlocking {
        val captions = coroutineScope { fetchOpenSubtitles("tt9202001", 1, 2) }
        // The English and full searches overlap, yet each label appears once, with English first.
        assertEquals(listOf("English", "French", "Spanish"), captions.map { it.label })
    }
}
