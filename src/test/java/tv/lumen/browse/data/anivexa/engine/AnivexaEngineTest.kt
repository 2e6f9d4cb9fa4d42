/*
 * Calls AnivexaEngine directly, over the hosts StandInWeb serves. fetchMap joins an anime id's
 * cross-site ids and TMDB season with its AniList relations. fetchWatch reports provider failures
 * and unknown slugs as JSON fields instead of throwing. ProviderUtils.decodeEntities turns numeric
 * HTML entities into whole code points.
 */
package tv.lumen.browse.data.anivexa.engine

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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnivexaEngineTest {
    companion object {
        @JvmStatic @BeforeClass
        fun web() {
            StandInWeb.start()
        }
    }

    @Test
    fun mapJoinsArmAndAniListRelations() {
        // Anime id 170012 maps to MAL 60012 and TMDB 3001, season 2.
        val mappings = runBlocking { AnivexaEngine.fetchMap(170012) }!!.getJSONObject("mappings")
        assertEquals(60012, mappings.getInt("malId"))
        assertEquals(3001, mappings.getInt("themoviedbId"))
        // tmdbSeason is a string in the JSON, so it is read with getString.
        assertEquals("2", mappings.getString("tmdbSeason"))
        assertEquals("Starlit Blade Academy Season 2", mappings.getString("title"))
        // The first franchise entry is the prequel, 170011.
        val prequel = mappings.getJSONArray("franchise").getJSONObject(0)
        assertEquals(170011, prequel.getInt("anilistId"))
        assertEquals("PREQUEL", prequel.getString("relation"))
    }

    @Test
    fun providerThrowsAndUnknownSlugsComeBackAsErrors() {
        // Spirit Courier is not on KAA: its search finds nothing and KaaProvider throws.
        val kaa = runBlocking { AnivexaEngine.fetchWatch("kaa", 170041, "sub", 1) }!!
        // KaaProvider's exception is carried back in an "error" field prefixed with the provider
        // name. The full JSON is the failure message.
        assertTrue(kaa.toString(), kaa.getString("error").startsWith("KAA: no search results"))
        val unknown = runBlocking { AnivexaEngine.fetchWatch("nosuch", 170041, "sub", 1) }!!
        // An unknown slug gives a JSON object with _status 400, not null.
        assertEquals(400, unknown.getInt("_status"))
        // A carried title gives the streams of the provider asked.
        val senshi = runBlocking { AnivexaEngine.fetchWatch("senshi", 170041, "dub", 1) }!!
        // The URL path carries the anime id, episode and audio asked for.
        assertTrue(senshi.getJSONArray("streams").getJSONObject(0).getString("url").endsWith("/hls/170041/1/dub/master.m3u8"))
    }

    @Test
    fun numericEntitiesDecodeWholeCodePoints() {
        // Scraped titles carry entities past the basic plane; a digit run too long for a code point stays as written.
        assertEquals("a\uD83D\uDE00b", ProviderUtils.decodeEntities("a&#128512;b"))
        assertEquals("a\uD83D\uDE00b", ProviderUtils.decodeEntities("a&#x1F600;b"))
        // 99999999999 is far above the largest code point, 0x10FFFF (1114111), so the entity text
        // is left as written.
        assertEquals("a&#99999999999;b", ProviderUtils.decodeEntities("a&#99999999999;b"))
    }
}
