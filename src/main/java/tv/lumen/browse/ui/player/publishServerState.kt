/*
 * Acts as the success counterpart to publishServerError. The dialogDisposed flag set by
 * SubtitleImportLocalServerLifecycle decides whether the newly started server is kept and shown,
 * or discarded.
 */
package tv.lumen.browse.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import tv.lumen.browse.data.subtitles.SubtitleUploadServer

/** Publishes the initialized server state to Compose state and clears any startup error. */
internal suspend fun publishServerState(
    srv: SubtitleUploadServer,
    url: String,
    qr: ImageBitmap,
    dialogDisposed: MutableState<Boolean>,
    serverRef: MutableState<SubtitleUploadServer?>,
    serverUrl: MutableState<String?>,
    qrBitmap: MutableState<ImageBitmap?>,
    qrError: MutableState<String?>,
) {
    // serverRef does not yet hold srv at this point, so a dialog closed during startup leaves this
    // server to be shut down here, and nothing is published.
    if (dialogDisposed.value) {
        srv.shutdownSafely()
        return
    }
    serverRef.value = srv
    serverUrl.value = url
    qrBitmap.value = qr
    qrError.value = null
}
