/*
 * Robolectric tests of the player's rules with no screen shown: progress saving through
 * flushProgress, caption lookup with a sync offset, an offset-shifting Media3 parser, subtitle
 * import and the storyboard's cue index. The shared srt fixture has two cues, "First" from 1 to 3
 * s and "Second"/"line" from 5 to 7 s, and three of the tests parse it. flushProgress reads the
 * position of a real ExoPlayer and writes through UserLibrary, so that test initialises the
 * library first.
 */
package tv.lumen.browse.ui.player

import android.os.SystemClock
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.common.Format
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.ThumbnailStoryboard
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.data.subtitles.SubtitleImportResult
import tv.lumen.browse.data.subtitles.SubtitleImporter
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The player's rules: progress flushing, caption timing and offset, subtitle import, the storyboard's cue index. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlayerRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Cue 2 spans two text lines, so the lookup must return both in order.
     */
    private val srt = "1\n00:00:01,000 --> 00:00:03,000\nFirst\n\n2\n00:00:05,000 --> 00:00:07,000\nSecond\nline\n"

    @Test fun progressIsThrottledUnlessForcedAndNeverUnderFiveSeconds() {
        UserLibrary.init(app)
        val exo = ExoPlayer.Builder(app).build()
        val request = PlaybackRequest(CatalogItem(id = "9001", title = "Rule"))
        // Seeking the idle player sets the position that flushProgress saves.
        fun at(ms: Long) = exo.seekTo(ms)
        // 3_000 ms is under five seconds, so even a forced flush stores nothing.
        at(3_000); flushProgress(exo, request, force = true)
        assertNull(UserLibrary.progressFor("9001"))
        at(60_000); flushProgress(exo, request, force = true)
        // Within the throttle window an unforced flush is ignored, so 60_000 stays stored.
        at(70_000); flushProgress(exo, request, force = false)
        assertEquals(60_000L, UserLibrary.progressFor("9001")!!.positionMs)
        // Advancing the shadow clock by 10 s, with no real sleep, lets the next unforced flush
        // through, so the throttle measures time on the clock Robolectric controls.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        flushProgress(exo, request, force = false)
        assertEquals(70_000L, UserLibrary.progressFor("9001")!!.positionMs)
        exo.release()
    }

    @Test fun activeLinesFollowThePositionAndTheOffset() {
        val timeline = SubtitleImporter.parseTimelineWithMedia3(srt.toByteArray(), MimeTypes.APPLICATION_SUBRIP)!!
        // 2_000 falls inside cue 1 (1–3 s), 4_000 in the gap, and 6_000 inside cue 2 (5–7 s).
        assertEquals(listOf("First"), CueTimelineLookup.activeLinesAt(timeline, 2_000, 0))
        assertEquals(emptyList<String>(), CueTimelineLookup.activeLinesAt(timeline, 4_000, 0))
        assertEquals(listOf("Second", "line"), CueTimelineLookup.activeLinesAt(timeline, 6_000, 0))
        // A positive offset shows subtitles later, a negative one earlier.
        assertEquals(listOf("First"), CueTimelineLookup.activeLinesAt(timeline, 4_500, 2_000))
        // 4_000 ms with a -1_500 offset looks up 5_500, inside cue 2. Likewise 4_500 with +2_000
        // looks up 2_500, inside cue 1.
        assertEquals(listOf("Second", "line"), CueTimelineLookup.activeLinesAt(timeline, 4_000, -1_500))
        // Offsets format as a signed value in seconds with one decimal, even for a whole number.
        assertEquals("+1.5s", CueTimelineLookup.formatOffset(1_500))
        assertEquals("-2.0s", CueTimelineLookup.formatOffset(-2_000))
    }

    @Test fun theOffsetParserShiftsCueStartsAndKeepsDurations() {
        val format = Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_SUBRIP).build()
        // The lambda supplies the offset in microseconds, here 2 s.
        val parser = OffsetSubtitleParser(DefaultSubtitleParserFactory().create(format)) { 2_000_000L }
        val out = ArrayList<CuesWithTiming>()
        parser.parse(srt.toByteArray(), SubtitleParser.OutputOptions.allCues()) { out += it }
        // Starts shift from 1_000_000 and 5_000_000 to 3_000_000 and 7_000_000, while each 2 s
        // duration is kept.
        assertEquals(listOf(3_000_000L, 7_000_000L), out.map { it.startTimeUs })
        assertEquals(listOf(2_000_000L, 2_000_000L), out.map { it.durationUs })
    }

    @Test fun encodingGuessDecodesUtf16AndLegacyText() {
        val text = "1\n00:00:01,000 --> 00:00:02,000\nÇa été\n"
        // UTF-16LE led by the FF FE byte order mark.
        assertEquals(text, SubtitleImporter.normalizeToUtf8(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + text.toByteArray(Charsets.UTF_16LE)))
        // UTF-16LE with no byte order mark and CRLF line breaks must still decode, and come out
        // with plain LF breaks.
        assertEquals(text, SubtitleImporter.normalizeToUtf8(text.replace("\n", "\r\n").toByteArray(Charsets.UTF_16LE)))
        // Single-byte windows-1252 text, whose accented letters are not valid UTF-8, must decode
        // to the same string.
        assertEquals(text, SubtitleImporter.normalizeToUtf8(text.toByteArray(charset("windows-1252"))))
    }

    @Test fun aZipOfSeveralSubtitlesOffersAChoiceAndLimitsHold() {
        val zip = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { z ->
                listOf("one.srt" to srt, "two.vtt" to "WEBVTT\n\n00:00:01.000 --> 00:00:02.000\nTwo\n", "readme.txt" to "x").forEach { (n, t) ->
                    z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry()
                }
            }
        }.toByteArray()
        // Two subtitle entries give a choice, and readme.txt is left out of it.
        val multi = SubtitleImporter.importFromBytes(app, zip, "pack.zip") as SubtitleImportResult.MultipleChoices
        // Sorted, so the check does not rely on the order of the choices.
        assertEquals(listOf("one.srt", "two.vtt"), multi.choices.map { it.entryName }.sorted())
        val two = multi.choices.first { it.entryName == "two.vtt" }
        val ready = SubtitleImporter.importExtractedChoice(app, two) as SubtitleImportResult.Ready
        assertEquals(MimeTypes.TEXT_VTT, ready.subtitle.mimeType)
        assertEquals(1, ready.subtitle.timeline.size)
        // One byte over MAX_FILE_BYTES triggers the size error before any parsing.
        val big = ByteArray((SubtitleImporter.MAX_FILE_BYTES + 1).toInt()) { 'a'.code.toByte() }
        assertEquals(SubtitleImportResult.Error("File exceeds 10 MB limit."), SubtitleImporter.importFromBytes(app, big, "big.srt"))
        // An .srt name is not enough; content without cues is refused.
        val notSrt = SubtitleImporter.importFromBytes(app, "hello world".toByteArray(), "fake.srt")
        assertTrue(notSrt.toString(), notSrt is SubtitleImportResult.Error)
    }

    /** A storyboard's cells become cues; the scrub position picks the cue, the arrows step cue by cue. */
    @Test fun storyboardCuesDriveThePreviewIndex() {
        // Two cues crop cells of a relative sprite sheet through the xywh fragment; the third is
        // an absolute image URL with no crop, ending at 01:00:00.000.
        val vtt = "WEBVTT\n\n00:00.000 --> 00:10.000\nsheet1.jpg#xywh=0,0,160,90\n\n" +
            "00:10.000 --> 00:20.000\nsheet1.jpg#xywh=160,0,160,90\n\n00:20.000 --> 01:00:00.000\nhttps://cdn.example/f3.jpg\n"
        val cues = ThumbnailStoryboard.parse(vtt, "https://thumbs.example/t/1/storyboard.vtt")
        // The relative sheet name resolves against the storyboard's own directory;
        // xywh=160,0,160,90 gives x, y, width and height.
        assertEquals(ThumbnailStoryboard.Cue(10_000, 20_000, "https://thumbs.example/t/1/sheet1.jpg", 160, 0, 160, 90, hasCrop = true), cues[1])
        assertTrue(cues[2].isDirectFrame && !cues[0].isDirectFrame)
        // 01:00:00.000 is 3_600_000 ms.
        assertEquals(3_600_000L, cues[2].endMs)
        // A cue's start belongs to it, so 9_999 is still cue 0 and 10_000 is cue 1.
        assertEquals(0, cueIndexFor(cues, 9_999))
        assertEquals(1, cueIndexFor(cues, 10_000))
        // A position past the last cue's end picks the last cue.
        assertEquals(2, cueIndexFor(cues, 5_000_000))
        // Forward from 12_000, inside cue 1, gives the next cue's start, 20_000.
        assertEquals(20_000L, neighborCueStartMs(cues, 12_000, forward = true))
        // Backward from 3_000, inside the first cue, gives 0, that cue's own start.
        assertEquals(0L, neighborCueStartMs(cues, 3_000, forward = false))
    }
}
