/*
 * Tears down scrubbing state when the player's effect is disposed. It cancels any running bake
 * job, clears the cell decoder and flushes playback progress, then clears the scrub cache on the
 * IO dispatcher within the application scope.
 */
package tv.lumen.browse.ui.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.lumen.browse.LumenApplication
import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.ScrubCacheManager
import tv.lumen.browse.data.ScrubCellDecoder

internal class PlayerScrubDisposable(private val appCtx: Context?, private val scrubBakeJobState: MutableState<Job?>, private val exo: ExoPlayer, private val request: PlaybackRequest) : DisposableEffectResult {
    override fun dispose() {
        scrubBakeJobState.value?.cancel()
        // Setting the state to null after cancelling lets later code see that no bake job is
        // running.
        scrubBakeJobState.value = null
        ScrubCellDecoder.clear()
        flushProgress(exo, request, true)
        LumenApplication.from(appCtx!!).appScope.launch(context = Dispatchers.IO) {
            ScrubCacheManager.clear(appCtx)
        }
    }
}
