/*
 * Drives the AniLab download and install, writing progress, a status line and the downloading flag
 * into Compose state that the caller owns.
 */
package tv.lumen.browse.ui.browse

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun runAniLabDownload(
    context: Context,
    progressPct: MutableIntState,
    statusText: MutableState<String?>,
    downloading: MutableState<Boolean>,
) {
    val ok = downloadAndInstallAniLab(context) { pct ->
        progressPct.intValue = pct
        // A percentage of 0 shows the starting text, and anything above it shows the downloading
        // text.
        statusText.value = if (pct > 0) "Downloading..." else "Starting download..."
    }
    // Cleared whether the install succeeded or failed.
    downloading.value = false
    if (ok) statusText.value = null
    else statusText.value = "Download failed. Visit downloads.example"
}
