package tv.lumen.browse.data.anivexa

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.standin.StandInWeb
import java.net.ServerSocket

/** Anime playback through AnivexaClient.playSources, the engine and the stand-in anime hosts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnivexaPlaybackTest {
    companion object {
        @JvmStatic @BeforeClass
        fun web() {
            StandInWeb.start()
        }
    }

    private fun play(title: String, season: Int, episode: Int, audio: String, tmdbId: Int, preferred: String? = null) =
        runBlocking { AnivexaClient().playSources(title, "", season, episode, audio, tmdbId, preferred) }

    @Test
    fun animeEpisodePlaysFromTheLocalServerWithQualityRungs() {
        // ARM maps TMDB 3001 season 2 to its own AniList entry; the AniLab server's ReAnime answers first.
        val playback = play("Starlit Blade Academy", 2, 3, "sub", 3001)!!
        assertEquals(listOf("reanime-170012-sub-3-auto", "reanime-170012-sub-3-1080p", "reanime-170012-sub-3-720p", "reanime-170012-sub-3-480p"),
            playback.sources.map { it.streamId })
        assertEquals(listOf(1080, 1080, 720, 480), playback.sources.map { it.height })
        assertTrue(playback.sources.first().url.contains("/hls/170012/3/sub/"))
        assertEquals("https://reanime.to/", playback.sources.first().headers["Referer"])
        assertEquals(listOf("en"), playback.captions.map { it.language })
    }

    @Test
    fun missingProvidersFailOverInSlotOrder() {
        // Spirit Courier is on neither the local ReAnime nor KAA: Senshi leads, the rest follow in slot order.
        val playback = play("Spirit Courier", 1, 2, "dub", 3004)!!
        assertEquals("senshi-170041-dub-2-auto", playback.sources.first().streamId)
        assertTrue(playback.sources.first().url.endsWith("/hls/170041/2/dub/master.m3u8"))
        assertEquals(listOf("backup-anibd-170041-dub-2", "backup-anineko-170041-dub-2", "backup-anikoto-170041-dub-2"),
            playback.failoverSources.map { it.streamId })
    }

    @Test
    fun preferredProviderLeadsAndSubsPreferCaptionedHits() {
        val preferred = play("Spirit Courier", 1, 2, "dub", 3004, preferred = "anineko")!!
        assertEquals("anineko-170041-dub-2-auto", preferred.sources.first().streamId)
        assertEquals(listOf("backup-senshi-170041-dub-2", "backup-anibd-170041-dub-2", "backup-anikoto-170041-dub-2"),
            preferred.failoverSources.map { it.streamId })
        // With subs, the first hit that carries captions (AniKoto's tracks) becomes primary.
        val sub = play("Spirit Courier", 1, 2, "sub", 3004)!!
        assertEquals("anikoto-170041-sub-2-auto", sub.sources.first().streamId)
        assertEquals(listOf("English"), sub.captions.map { it.label })
    }

    @Test
    fun noDubAnywhereGivesNothing() {
        assertNull(play("Cafe Nekomata", 1, 1, "dub", 3002))
    }

    @Test
    fun unreachableCdnIsNotPlayable() {
        // A CDN that refuses the connection, and one that takes it but never answers: both are skipped in the head check's time.
        fun hit(port: Int) = AnivexaClient.ProviderHit("reanime", "ReAnime",
            AnivexaClient.AnivexaStream("http://127.0.0.1:$port/a/master.m3u8", "hls", "", null, "cdn", 0, true), emptyMap(), emptyList())
        val refused = ServerSocket(0).run { close(); localPort }
        ServerSocket(0).use { silent ->
            val start = System.currentTimeMillis()
            assertFalse(runBlocking { AnivexaClient().isPlayableHit(hit(refused)) })
            assertFalse(runBlocking { AnivexaClient().isPlayableHit(hit(silent.localPort)) })
            assertTrue(System.currentTimeMillis() - start < 8_000)
        }
    }
}
