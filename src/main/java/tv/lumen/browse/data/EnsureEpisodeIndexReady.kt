package tv.lumen.browse.data

import android.content.Context
import tv.lumen.browse.data.playable.VixSrcEpisodeIndex

/** Waits until the episode index is ready. */
internal suspend fun ensureEpisodeIndexReady(context: Context) {
    // Exceptions from ensureReady reach the caller, since nothing here catches them.
    VixSrcEpisodeIndex.ensureReady(context)
}
