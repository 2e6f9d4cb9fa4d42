package tv.lumen.browse.ui.browse

import kotlinx.coroutines.CoroutineScope

// Coroutine block that reports a finished download (100%) to the progress callback.
internal fun reportDownloadComplete(onProgress: (Int) -> Unit): suspend CoroutineScope.() -> Unit = {
    onProgress(100)
}
