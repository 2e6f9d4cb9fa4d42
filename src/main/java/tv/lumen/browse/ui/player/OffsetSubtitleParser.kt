package tv.lumen.browse.ui.player

import androidx.media3.common.C
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.Subtitle
import androidx.media3.extractor.text.SubtitleParser

/**
 * Applies a live subtitle time offset at parse time.
 */
@UnstableApi
internal class OffsetSubtitleParser(
    private val delegate: SubtitleParser,
    private val offsetUsProvider: () -> Long,
) : SubtitleParser {

    /**
     * Passed through so cue replacement matches the wrapped format.
     */
    override fun getCueReplacementBehavior(): Int = delegate.cueReplacementBehavior

    override fun reset() {
        delegate.reset()
    }

    override fun parse(
        data: ByteArray,
        offset: Int,
        length: Int,
        outputOptions: SubtitleParser.OutputOptions,
        output: Consumer<CuesWithTiming>,
    ) {
        // Read once, so a whole parse call uses one offset even if the provider changes during it.
        val offsetUs = offsetUsProvider()
        // Zero offset needs no window translation or shifted copies.
        if (offsetUs == 0L) {
            delegate.parse(data, offset, length, outputOptions, output)
            return
        }

        // Positive offset delays subtitles (cue appears later on the movie timeline).
        // A shifted cue is "playable" at query time T when actual_start + offset <= T, i.e.
        // actual_start <= T - offset. Translate the requested window into the raw subtitle
        // timeline before delegating; the events callback re-applies +offset when handing
        // cues on.
        val delegateOptions = if (outputOptions.startTimeUs != C.TIME_UNSET) {
            // e.g. start 5,000,000 µs with offset 2,000,000 µs asks the delegate for cues from
            // 3,000,000 µs. Clamped at zero.
            val shiftedFrom = (outputOptions.startTimeUs - offsetUs).coerceAtLeast(0L)
            if (outputOptions.outputAllCues) {
                SubtitleParser.OutputOptions.cuesAfterThenRemainingCuesBefore(shiftedFrom)
            } else {
                SubtitleParser.OutputOptions.onlyCuesAfter(shiftedFrom)
            }
        } else {
            outputOptions
        }

        // Only the start shifts. Duration is kept, so the end moves by the same amount.
        delegate.parse(data, offset, length, delegateOptions) { cuesWithTiming ->
            val shiftedStart = if (cuesWithTiming.startTimeUs != C.TIME_UNSET) {
                (cuesWithTiming.startTimeUs + offsetUs).coerceAtLeast(0L)
            } else {
                C.TIME_UNSET
            }
            output.accept(
                CuesWithTiming(
                    cuesWithTiming.cues,
                    shiftedStart,
                    cuesWithTiming.durationUs,
                ),
            )
        }
    }

    /**
     * The legacy path does not apply the offset.
     */
    @Suppress("DEPRECATION")
    override fun parseToLegacySubtitle(data: ByteArray, offset: Int, length: Int): Subtitle =
        delegate.parseToLegacySubtitle(data, offset, length)
}
