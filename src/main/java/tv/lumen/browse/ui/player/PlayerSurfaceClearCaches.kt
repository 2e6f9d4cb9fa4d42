package tv.lumen.browse.ui.player

import android.content.Context
import tv.lumen.browse.core.MemoryTrim
import tv.lumen.browse.data.subtitles.SubtitleImporter

/**
 * Clears the subtitle session cache and trims memory after the player.
 */
internal suspend fun clearPlayerSurfaceCaches(appCtx: Context) {
    // Session subtitles are cleared first, then memory is trimmed, in sequence.
    SubtitleImporter.clearSessionCache(appCtx)
    MemoryTrim.afterPlayer(appCtx)
}
