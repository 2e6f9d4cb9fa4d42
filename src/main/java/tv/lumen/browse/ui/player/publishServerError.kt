/*
 * Records a failed upload-server start in Compose state. It clears the server, URL and QR image,
 * and it stores the error message, using a fixed text when the throwable has none.
 */
package tv.lumen.browse.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import tv.lumen.browse.data.subtitles.SubtitleUploadServer

internal suspend fun publishServerError(
    err: Throwable,
    dialogDisposed: MutableState<Boolean>,
    serverRef: MutableState<SubtitleUploadServer?>,
    serverUrl: MutableState<String?>,
    qrBitmap: MutableState<ImageBitmap?>,
    qrError: MutableState<String?>,
) {
    // Once the dialog has been disposed, no state is written.
    if (dialogDisposed.value) return
    serverRef.value = null
    serverUrl.value = null
    qrBitmap.value = null
    qrError.value = err.message ?: "Unable to start local upload server."
}
