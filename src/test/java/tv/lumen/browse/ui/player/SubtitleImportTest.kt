package tv.lumen.browse.ui.player

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tv.lumen.browse.DeviceServices
import tv.lumen.browse.data.subtitles.SubtitleImporter
import tv.lumen.browse.data.subtitles.SubtitleUploadServer
import java.net.Socket

/** The encoding guess; the upload server's size limit. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubtitleImportTest {
    /**
     * Read through a getter each time, so it returns the application Robolectric set up for the
     * current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One SRT cue timed from 1 s to 5 s; the trailing newline is part of the text that must
     * round-trip unchanged.
     */
    private fun cue(text: String) = "1\n00:00:01,000 --> 00:00:05,000\n$text\n"

    /** Windows-1251 wins the guess, with letters that windows-1252 reads as punctuation (ё here) and without. */
    @Test fun encodingGuessReadsCyrillicWindows1251() {
        val text = cue("Всё хорошо, спасибо")
        assertEquals(text, SubtitleImporter.normalizeToUtf8(text.toByteArray(charset("windows-1251"))))
        val plain = cue("Привет, как дела")
        assertEquals(plain, SubtitleImporter.normalizeToUtf8(plain.toByteArray(charset("windows-1251"))))
    }

    /** The server refuses a declared body over the limit before reading it, and stops reading a body past 10 MB. */
    @Test fun uploadServerRefusesBodiesOverTenMegabytes() {
        DeviceServices.joinWifi(app, "192.168.49.7/24")
        val errors = ArrayList<String>()
        // The error callback appends under the list's lock, and the assertions copy the list under
        // the same lock, so the test never reads it while the server's thread is writing.
        val (server, url) = SubtitleUploadServer.start(app, "T", {}, { synchronized(errors) { errors += it } }).getOrThrow()
        // The port is whatever follows the last colon, so a URL ending in ':8080' gives 8080.
        val port = url.substringAfterLast(':').toInt()
        fun post(declared: Long, sent: Int): String = Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().apply {
                write("POST /upload HTTP/1.1\r\nHost: tv\r\nContent-Type: application/octet-stream\r\nX-Filename: big.srt\r\nContent-Length: $declared\r\n\r\n".toByteArray())
                write(ByteArray(sent) { 'a'.code.toByte() }); flush()
            }
            // Only the status line is read; trim drops the trailing CR so it compares equal to the
            // bare status.
            s.getInputStream().bufferedReader().readLine().trim()
        }
        try {
            // Declares 10,551,297 bytes but sends none, so this 413 can only come from the
            // declared length.
            assertEquals("HTTP/1.1 413 Payload Too Large", post(10_551_297L, 0))
            // Declares fewer bytes than the first case and really sends all 10,500,000, so this
            // 413 comes from counting the bytes as they are read.
            assertEquals("HTTP/1.1 413 Payload Too Large", post(10_500_000L, 10_500_000))
            // Each refusal reports the message once, so the two requests give exactly two entries.
            assertEquals(listOf("File exceeds 10 MB limit.", "File exceeds 10 MB limit."), synchronized(errors) { errors.toList() })
        } finally {
            server.shutdownSafely()
        }
    }

    /** A body cut short of its declared length (the client shuts its side) is refused, not imported. */
    @Test fun uploadServerRefusesABodyCutShort() {
        DeviceServices.joinWifi(app, "192.168.49.7/24")
        val errors = ArrayList<String>()
        val (server, url) = SubtitleUploadServer.start(app, "T", {}, { synchronized(errors) { errors += it } }).getOrThrow()
        val body = cue("Hello there").toByteArray()
        try {
            val status = Socket("127.0.0.1", url.substringAfterLast(':').toInt()).use { s ->
                s.getOutputStream().apply {
                    // Declares 100 bytes more than it sends, so the body can never reach its
                    // declared length.
                    write("POST /upload HTTP/1.1\r\nHost: tv\r\nContent-Type: application/octet-stream\r\nX-Filename: cut.srt\r\nContent-Length: ${body.size + 100}\r\n\r\n".toByteArray())
                    write(body); flush()
                }
                // Half-closing ends the body early while the response can still be read back on
                // the same socket.
                s.shutdownOutput()
                s.getInputStream().bufferedReader().readLine().trim()
            }
            assertEquals("HTTP/1.1 400 Bad Request", status)
            assertEquals(listOf("Failed to read uploaded file."), synchronized(errors) { errors.toList() })
        } finally {
            server.shutdownSafely()
        }
    }
}
