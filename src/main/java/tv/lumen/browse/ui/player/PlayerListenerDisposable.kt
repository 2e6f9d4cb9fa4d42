/*
 * Removes the given listener from the player when the owning Compose effect is disposed, so it
 * stops receiving player events.
 */
package tv.lumen.browse.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(private val exo: ExoPlayer, private val listener: Player.Listener) : DisposableEffectResult {
    override fun dispose() {
        exo.removeListener(listener)
    }
}
