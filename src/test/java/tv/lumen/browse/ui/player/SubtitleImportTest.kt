package tv.lumen.browse.ui.player

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.SubjectTypeMovie
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.data.subtitles.SubtitleImporter
import tv.lumen.browse.data.subtitles.SubtitleUploadServer
import tv.lumen.browse.standin.StandInWeb
import java.io.File
import java.net.Socket
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** J15: a zip's entry picked from the player's import dialog with the remote; the encoding guess; the upload server's size limit. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SubtitleImportTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun cue(text: String) = "1\n00:00:01,000 --> 00:00:05,000\n$text\n"

    @Test fun picksAZipEntryFromTheImportDialogWithTheRemote() {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Run subs").apply { mkdirs() }
        File(dir, "episode.srt").writeText(cue("Plain line"))
        File(dir, "notes.vtt").writeText("shopping list")
        ZipOutputStream(File(dir, "pack.zip").outputStream()).use { z ->
            listOf("pack/a.en.srt" to cue("Zip line one"), "pack/b.fr.srt" to cue("Zip line two")).forEach { (n, t) ->
                z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry()
            }
        }
        StandInWeb.start()
        UserLibrary.init(app)
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        fun roots(v: View = activity.window.decorView): List<RootForTest> =
            (if (v is RootForTest) listOf<RootForTest>(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        fun runUntil(limitMs: Long = 30_000, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + limitMs
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // A frame's layout, which Robolectric leaves to drawing: lazy lists compose new rows only when measured.
                roots().forEach { it.measureAndLayoutForTest() }
                if (done()) return true
                Thread.sleep(20)
            }
            return false
        }
        fun press(code: Int) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            shadowOf(Looper.getMainLooper()).idle()
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            runUntil(300) { false }
        }
        fun nodes(): List<Pair<SemanticsNode, String>> {
            val out = ArrayList<Pair<SemanticsNode, String>>()
            fun sem(n: SemanticsNode) {
                val t = listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
                    n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))
                if (t.isNotEmpty()) out += n to t.joinToString(" ")
                n.children.forEach { sem(it) }
            }
            roots().forEach { sem(it.semanticsOwner.unmergedRootSemanticsNode) }
            return out
        }
        fun texts() = nodes().map { it.second }
        fun focused() = nodes().filter { (n, _) ->
            generateSequence(n) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Focused) } == true
        }.map { it.second }
        fun pick(text: String) {
            repeat(8) { if (text !in focused()) press(KeyEvent.KEYCODE_DPAD_DOWN) }
            assertTrue("$text not focused: ${focused()} in ${texts()}", text in focused())
            press(KeyEvent.KEYCODE_DPAD_CENTER)
        }
        fun shows(text: String) = runUntil { texts().any { it.startsWith(text) } }
        try {
            activity.setContent { PlayerScreen(PlaybackRequest(CatalogItem(id = "1002", title = "Iron Meridian", subjectType = SubjectTypeMovie), startPositionMs = 2_000), {}, {}) }
            assertTrue(texts().toString(), shows("Pause"))
            press(KeyEvent.KEYCODE_DPAD_CENTER) // paused at 0:02
            press(KeyEvent.KEYCODE_DPAD_RIGHT)
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            assertTrue(texts().toString(), shows("Subtitles"))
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
        } finally {
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Windows-1251 wins the guess when the text holds letters that windows-1252 reads as punctuation (ё here). */
    @Config(application = android.app.Application::class)
    @Test fun encodingGuessReadsCyrillicWindows1251() {
        val text = cue("Всё хорошо, спасибо")
        assertEquals(text, SubtitleImporter.normalizeToUtf8(text.toByteArray(charset("windows-1251"))))
    }

    /** The server refuses a declared body over the limit before reading it, and stops reading a body past 10 MB. */
    @Config(application = android.app.Application::class)
    @Test fun uploadServerRefusesBodiesOverTenMegabytes() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val lp = LinkProperties()
        ReflectionHelpers.callInstanceMethod<Any>(lp, "addLinkAddress",
            ReflectionHelpers.ClassParameter.from(LinkAddress::class.java, ReflectionHelpers.callConstructor(LinkAddress::class.java, ReflectionHelpers.ClassParameter.from(String::class.java, "192.168.49.7/24"))))
        shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val errors = ArrayList<String>()
        val (server, url) = SubtitleUploadServer.start(app, "T", {}, { synchronized(errors) { errors += it } }).getOrThrow()
        val port = url.substringAfterLast(':').toInt()
        fun post(declared: Long, sent: Int): String = Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().apply {
                write("POST /upload HTTP/1.1\r\nHost: tv\r\nContent-Type: application/octet-stream\r\nX-Filename: big.srt\r\nContent-Length: $declared\r\n\r\n".toByteArray())
                write(ByteArray(sent) { 'a'.code.toByte() }); flush()
            }
            s.getInputStream().bufferedReader().readLine().trim()
        }
        try {
            assertEquals("HTTP/1.1 413 Payload Too Large", post(10_551_297L, 0))
            assertEquals("HTTP/1.1 413 Payload Too Large", post(10_500_000L, 10_500_000))
            assertEquals(listOf("File exceeds 10 MB limit.", "File exceeds 10 MB limit."), synchronized(errors) { errors.toList() })
        } finally {
            server.shutdownSafely()
        }
    }
}
