/*
 * Drives one update download: starts it, feeds progress into shared Compose state, then asks for
 * the install; each failure sets an error message and returns the pane to Prompt.
 */
package tv.lumen.browse.ui.update

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import tv.lumen.browse.data.AppUpdateInfo
import tv.lumen.browse.data.UpdateManager

internal suspend fun runDownload(
    context: Context,
    info: AppUpdateInfo,
    error: MutableState<String?>,
    pane: MutableState<UpdatePane>,
    downloadId: MutableState<Long>,
    percent: MutableIntState,
) {
    // If startDownload throws, downloadId and percent are left untouched.
    val id = try {
        UpdateManager.startDownload(context, info)
    } catch (_: Throwable) {
        error.value = "Could not start download"
        pane.value = UpdatePane.Prompt
        return
    }
    downloadId.value = id
    val ok = UpdateManager.awaitDownload(context, id) { pct ->
        percent.intValue = pct
    }
    if (ok) {
        // Forces the bar to full even if the last callback reported less.
        percent.intValue = 100
        if (!UpdateManager.installApk(context)) {
            error.value = "Download finished, but install could not start"
            pane.value = UpdatePane.Prompt
        }
    } else {
        error.value = "Download failed. Try again."
        pane.value = UpdatePane.Prompt
    }
}
