/*
 * Releases the player when the owning Compose effect is disposed; a released player cannot be used
 * again.
 */
package tv.lumen.browse.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseDisposable(private val exo: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        exo.release()
    }
}
