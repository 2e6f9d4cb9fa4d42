/*
 * Sets the QR error message, discarding msg once the dialog is disposed.
 */
package tv.lumen.browse.ui.player

import androidx.compose.runtime.MutableState

internal fun reportQrError(
    msg: String,
    dialogDisposed: MutableState<Boolean>,
    qrError: MutableState<String?>,
) {
    if (!dialogDisposed.value) qrError.value = msg
}
