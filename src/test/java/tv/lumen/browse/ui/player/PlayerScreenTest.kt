package tv.lumen.browse.ui.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.lumen.browse.DeviceServices
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.SubjectTypeMovie
import tv.lumen.browse.data.SubjectTypeTv
import tv.lumen.browse.data.AnimeAudioDub
import tv.lumen.browse.data.AnimeAudioPrefs
import tv.lumen.browse.data.AnimeAudioSub
import tv.lumen.browse.data.ScrubCellDecoder
import tv.lumen.browse.data.ScrubStoryboardResolver
import tv.lumen.browse.data.SubtitlePrefs
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.standin.StandInResponse
import tv.lumen.browse.standin.StandInWeb
import tv.lumen.browse.ui.ComposeScreens
import tv.lumen.browse.ui.theme.LumenColors
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import java.net.Proxy
import java.time.Duration

/** The player from its request, driven by the remote's keys (and clicks deep inside sheets). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerScreenTest {
    private lateinit var controller: org.robolectric.android.controller.ActivityController<ComponentActivity>
    private val activity get() = controller.get()
    private var backs = 0
    private val failing = listOf("vidspark.to", "streamdata.vaplayer.ru", "vidrock.net", "vixsrc.to", "api.wing.st", "movieboxhd.net", "vidup.to").map { "$it/hls" }

    @Before fun open() {
        StandInWeb.start()
        UserLibrary.init(RuntimeEnvironment.getApplication())
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    }

    @After fun close() {
        failing.forEach { StandInWeb.hosts.remove(it) }
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private var switched: PlaybackRequest? = null

    /** Shows the player as LumenApp does: a switched stream replaces the request. */
    private fun play(request: PlaybackRequest) {
        val shown = mutableStateOf(request)
        activity.setContent { PlayerScreen(shown.value, { backs++ }, { switched = it; shown.value = it }) }
    }

    private fun play(id: String, title: String, startMs: Long) =
        play(PlaybackRequest(CatalogItem(id = id, title = title, subjectType = SubjectTypeMovie), startPositionMs = startMs))

    private fun runUntil(limitMs: Long = 30_000, stepMs: Long = 50, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + limitMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            // A frame's layout, which Robolectric leaves to drawing: lazy lists compose new rows only when measured.
            ComposeScreens(activity).layOut()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun press(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        shadowOf(Looper.getMainLooper()).idle()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        runUntil(300) { false } // the sheets and prompts take their focus after a short real-time delay
    }

    private fun nodes(): List<Pair<SemanticsNode, String>> {
        val out = ArrayList<Pair<SemanticsNode, String>>()
        fun sem(n: SemanticsNode) {
            val t = listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))
            if (t.isNotEmpty()) out += n to t.joinToString(" ")
            n.children.forEach { sem(it) }
        }
        fun walk(v: View) {
            if (v is RootForTest) sem(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    private fun texts() = nodes().map { it.second }
    private fun shows(text: String) = runUntil { texts().any { it.startsWith(text) } }
    private fun focused() = nodes().filter { (n, _) ->
        generateSequence(n) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Focused) } == true
    }.map { it.second }

    private fun click(text: String) {
        assertTrue("$text not in ${texts()}", shows(text))
        val node = nodes().first { it.second.startsWith(text) }.first
        generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /** Moves down with the remote until [text] has the focus, then presses CENTER on it. */
    private fun pick(text: String) {
        repeat(8) { if (text !in focused()) press(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertTrue("$text not focused: ${focused()} in ${texts()}", text in focused())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    private fun requested(part: String) = StandInWeb.served.any { it.startsWith("200") && it.contains(part) }

    /** The first ranked source plays; CENTER pauses; BACK hides the controls, then asks; Exit saves the position. */
    @Test fun playsTogglesAndSavesProgressOnExit() {
        play("1002", "Iron Meridian", 90_000)
        assertTrue(texts().toString(), shows("Pause"))
        runUntil(500) { false }
        assertTrue(requested("vidspark.to/hls/"))
        assertTrue(texts().toString(), texts().any { it.startsWith("1:3") && it.endsWith(" / 2:08:00") })
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Play"), focused())
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(texts().toString(), texts().none { it == "Play" })
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(shows("Stop watching?"))
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("Exit"), focused())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1, backs)
        assertTrue(UserLibrary.progressFor("1002")!!.positionMs in 90_000L..95_000L)
    }

    /** The seek bar's lime fill, drawn just above the time, spans the played share (1:3x of 2:08:00), not the whole bar. */
    @Test fun seekBarFillsThePlayedShare() {
        play("1002", "Iron Meridian", 90_000)
        assertTrue(texts().toString(), runUntil { texts().any { it.endsWith(" / 2:08:00") } })
        val time = nodes().first { it.second.endsWith(" / 2:08:00") }.first.boundsInWindow
        val frame = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
        activity.window.decorView.draw(Canvas(frame))
        val lime = (0 until frame.width).count { frame.getPixel(it, time.top.toInt() - 6) == LumenColors.lime.toArgb() }
        assertTrue("$lime of ${frame.width}", lime in 1..frame.width / 20)
    }

    /** Failover: a source that errors gives way to the next one not yet failed; with none left the failure shows. */
    @Test fun failsOverThenShowsTheFailure() {
        StandInWeb.hosts["vidspark.to/hls"] = { StandInResponse(500, ByteArray(0), "text/plain") }
        play("1002", "Iron Meridian", 0)
        assertTrue(runUntil(60_000, 250) { requested("streamdata.vaplayer.ru/hls/") })
        assertTrue(texts().toString(), shows("Pause"))
        failing.forEach { StandInWeb.hosts[it] = { StandInResponse(500, ByteArray(0), "text/plain") } }
        play("1005", "Saltwater Kings", 0)
        assertTrue(texts().toString(), runUntil(90_000, 250) { texts().contains("Could not start playback.") })
    }

    private fun episode(id: String, title: String, season: Int, episode: Int, genres: String = "") =
        PlaybackRequest(CatalogItem(id = id, title = title, subjectType = SubjectTypeTv, genres = genres), season = season, episode = episode)

    private val anime = episode("3001", "Starlit Blade Academy", 1, 1, "Anime, Animation")

    private fun focuses(text: String) = runUntil(5_000) { focused().singleOrNull()?.startsWith(text) == true }

    /** Plays [request] until [playing] is fetched and its control [label] shows, then moves right to that control and presses it. */
    private fun openControl(request: PlaybackRequest, label: String, playing: String) {
        play(request)
        assertTrue(texts().toString(), runUntil(60_000) { requested(playing) && texts().containsAll(listOf("Pause", label)) })
        assertTrue(focuses("Pause"))
        repeat(5) { if (focused() != listOf(label)) press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertTrue(focused().toString(), focuses(label))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** The settings sheet lists the source's qualities; picking one prepares the player on its playlist. */
    @Test fun settingsSheetSwitchesTheSource() {
        openControl(PlaybackRequest(CatalogItem(id = "1002", title = "Iron Meridian", subjectType = SubjectTypeMovie)), "Quality", "vidspark.to/hls/")
        assertTrue(texts().toString(), focuses("Auto"))
        assertTrue(texts().containsAll(listOf("FHD 1080p", "HD 720p", "SD 480p")))
        val before = StandInWeb.served.size
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(focuses("FHD 1080p"))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(runUntil { StandInWeb.served.drop(before).any { it.endsWith("vidspark.to/hls/m1002-0-0/en/1080.m3u8") } })
        assertTrue(StandInWeb.served.drop(before).none { it.endsWith("master.m3u8") })
        assertTrue(texts().toString(), shows("Pause"))
    }

    /** The audio sheet switches an anime to its dub and saves the choice; played again, the title follows it until Sub is picked. */
    @Test fun audioSheetSwitchesSubAndDub() {
        openControl(anime, "Audio", "reanime.to/hls/170011/1/sub/")
        assertTrue(texts().toString(), focuses("Japanese Sub"))
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(AnimeAudioDub, switched?.animeAudio)
        assertEquals(AnimeAudioDub, AnimeAudioPrefs.load("3001"))
        assertTrue(runUntil(60_000) { requested("reanime.to/hls/170011/1/dub/") })
        StandInWeb.served.clear()
        switched = null
        openControl(anime, "Audio", "reanime.to/hls/170011/1/dub/")
        assertTrue(texts().toString(), focuses("Japanese Sub"))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(AnimeAudioSub, switched?.animeAudio)
        assertTrue(runUntil(60_000) { requested("reanime.to/hls/170011/1/sub/") })
    }

    /** The episodes sheet opens on the playing season; RIGHT enters its episodes and the picked one plays, its progress kept under it. */
    @Test fun episodesSheetSwitchesEpisode() {
        openControl(episode("2001", "Harrow Street", 1, 1).copy(startPositionMs = 600_000), "Episodes", "/hls/t2001-1-1/")
        assertTrue(texts().toString(), focuses("Season 1"))
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(focuses("E2 · "))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1 to 2, switched?.let { it.season to it.episode })
        assertTrue(runUntil(60_000) { requested("/hls/t2001-1-2/") })
        // E2's periodic save (every 10 s of play) lands under E2; E1 keeps the position it was left at.
        assertTrue(runUntil(60_000) { UserLibrary.progressFor("2001")!!.positionMs < 600_000 })
        assertTrue(UserLibrary.episodeProgressFor("2001", 1, 1).toString(), UserLibrary.episodeProgressFor("2001", 1, 1)!!.positionMs >= 600_000)
    }

    /** Next episode after a season's last episode plays the next season's first. */
    @Test fun nextEpisodePlaysTheFollowingOne() {
        openControl(episode("2001", "Harrow Street", 1, 5), "Next episode", "/hls/t2001-1-5/")
        assertEquals(2 to 1, switched?.let { it.season to it.episode })
        assertTrue(runUntil(60_000) { requested("/hls/t2001-2-1/") })
    }

    /** ReAnime's storyboard: on the seek bar RIGHT moves the preview to the next thumbnail, its sprite cell decoded for the rail. */
    @Test fun seekingShowsStoryboardThumbnails() {
        play(anime)
        assertTrue(runUntil(60_000) { requested("reanime.to/thumbs/170011/1/sprite.png") && texts().contains("Pause") })
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(texts().toString(), shows("0:10 / 24:00"))
        val cue = runBlocking { ScrubStoryboardResolver.resolve("https://reanime.to/thumbs/170011/1/thumbs.vtt") }!!.cues[1]
        assertEquals(10_000L, cue.startMs)
        assertTrue(runUntil { ScrubCellDecoder.cellBitmap(cue)?.width == 160 })
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(texts().toString(), shows("Pause"))
        assertTrue(texts().toString(), texts().any { it.startsWith("0:1") && it.endsWith(" / 24:00") })
    }

    private fun openCaptions() {
        play("1002", "Iron Meridian", 2_000)
        assertTrue(shows("Pause"))
        runUntil(500) { false }
        press(KeyEvent.KEYCODE_DPAD_CENTER) // paused at 0:02, inside the stand-in caption's cue
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(texts().toString(), shows("Subtitles"))
    }

    /** The chosen caption's cue shows at the position; the sync offset moves it away; size and colour persist. */
    @Test fun captionsSheetShowsCuesOffsetAndAppearance() {
        openCaptions()
        click("English")
        assertTrue(texts().toString(), shows("[en] Iron Meridian"))
        repeat(12) { click("Later 0.5s") }
        assertTrue(texts().contains("Sync +6.0s"))
        assertTrue(texts().toString(), runUntil { texts().none { it.startsWith("[en]") } })
        click("150%")
        click("Yellow")
        assertEquals(42, SubtitlePrefs.load().textSp)
        assertEquals(androidx.compose.ui.graphics.Color(0xFFFFEB3B), SubtitlePrefs.load().textColor)
    }

    /** The import dialog browses the storage roots; the picked .srt becomes the active caption. */
    @Test fun importsASubtitleFromLocalStorage() {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        File(dir, "local.srt").writeText("1\n00:00:01,000 --> 00:00:05,000\nLocal line\n")
        openCaptions()
        click("Import subtitle")
        click("Downloads")
        click("local.srt")
        assertTrue(texts().toString(), shows("Local line"))
    }

    /** Import with the remote: a folder made for the run lists its files; a non-subtitle is refused; a zip's entry becomes the caption. */
    @Test fun picksAZipEntryFromTheImportDialogWithTheRemote() {
        fun cue(text: String) = "1\n00:00:01,000 --> 00:00:05,000\n$text\n"
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Run subs").apply { mkdirs() }
        File(dir, "episode.srt").writeText(cue("Plain line"))
        File(dir, "notes.vtt").writeText("shopping list")
        ZipOutputStream(File(dir, "pack.zip").outputStream()).use { z ->
            listOf("pack/a.en.srt" to cue("Zip line one"), "pack/b.fr.srt" to cue("Zip line two")).forEach { (n, t) ->
                z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry()
            }
        }
        openCaptions()
        pick("Import subtitle…")
        pick("Downloads")
        pick("Run subs")
        assertTrue(texts().toString(), runUntil { texts().containsAll(listOf("episode.srt", "notes.vtt", "pack.zip")) })
        pick("notes.vtt")
        assertTrue(texts().toString(), shows("File does not appear to be a valid .vtt subtitle."))
        pick("pack.zip")
        assertTrue(texts().toString(), shows("a.en.srt"))
        assertTrue(texts().containsAll(listOf("pack.zip", "b.fr.srt")))
        pick("b.fr.srt")
        assertTrue(texts().toString(), shows("Zip line two"))
        assertTrue(texts().none { it == "Import subtitle" })
    }

    /** The QR tab's server takes a phone's multipart upload on its port, refuses a non-subtitle and stops after a good one. */
    @Test fun importsFromAPhoneByQr() {
        DeviceServices.joinWifi(activity, "192.168.49.7/24")
        openCaptions()
        click("Import subtitle")
        click("From phone")
        assertTrue(texts().toString(), shows("http://192.168.49.7:"))
        assertTrue(texts().contains("QR code"))
        val port = texts().first { it.startsWith("http://") }.substringAfterLast(':')
        val http = OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build()
        fun upload(name: String, body: String) = http.newCall(Request.Builder().url("http://127.0.0.1:$port/upload")
            .post(MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("subtitle", name, body.toByteArray().toRequestBody("application/octet-stream".toMediaType())).build()).build())
            .execute().use { it.code to it.body!!.string() }
        val refused = upload("notes.txt", "hello")
        assertEquals(400, refused.first)
        assertTrue(refused.second.contains("Unsupported format."))
        assertTrue(texts().toString(), shows("Unsupported format."))
        assertEquals(200, upload("phone.srt", "1\n00:00:01,000 --> 00:00:05,000\nPhone line\n").first)
        assertTrue(texts().toString(), shows("Phone line"))
        assertTrue(runUntil { runCatching { upload("again.srt", "x") }.isFailure })
    }
}
