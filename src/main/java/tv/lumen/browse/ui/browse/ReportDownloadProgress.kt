package tv.lumen.browse.ui.browse

import kotlinx.coroutines.CoroutineScope

// Coroutine block that forwards a download percentage to the progress callback.
internal fun reportDownloadProgress(onProgress: (Int) -> Unit, pct: Int): suspend CoroutineScope.() -> Unit = {
    onProgress(pct)
}
