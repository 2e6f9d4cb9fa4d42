package tv.lumen.browse

import androidx.compose.runtime.withFrameNanos

// Waits two frames before dismissing the splash.
internal suspend fun awaitSplash(onSplashDismiss: () -> Unit) {
    // Each call suspends until the next frame is produced.
    withFrameNanos {}
    withFrameNanos {}
    onSplashDismiss()
}
