/*
 * Supplies Media3 with subtitle parsers that shift cue times by a live offset. Format support and
 * cue replacement behaviour come straight from DefaultSubtitleParserFactory, and each created
 * parser is wrapped in OffsetSubtitleParser.
 */
package tv.lumen.browse.ui.player

import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

/**
 * Reads the current subtitle offset at parse time.
 */
@UnstableApi
internal class OffsetSubtitleParserFactory(
    private val offsetUsProvider: () -> Long,
) : SubtitleParser.Factory {

    private val delegate = DefaultSubtitleParserFactory()

    override fun supportsFormat(format: Format): Boolean = delegate.supportsFormat(format)

    override fun getCueReplacementBehavior(format: Format): Int =
        delegate.getCueReplacementBehavior(format)

    /**
     * The provider itself is passed on rather than its current value, so each parse reads the
     * offset in effect at that moment.
     */
    override fun create(format: Format): SubtitleParser =
        OffsetSubtitleParser(
            delegate = delegate.create(format),
            offsetUsProvider = offsetUsProvider,
        )
}
