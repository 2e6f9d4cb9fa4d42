/*
 * Bundles what playback needs: main sources, failover sources, captions, and a thumbnails VTT text
 * that defaults to empty.
 */
package tv.lumen.browse.data.anivexa

import tv.lumen.browse.data.Caption
import tv.lumen.browse.data.PlaybackSource

data class AnivexaPlayback(
    val sources: List<PlaybackSource>,
    val failoverSources: List<PlaybackSource> = emptyList(),
    val captions: List<Caption> = emptyList(),
    val thumbnailsVtt: String = "",
)
