/*
 * Ties the subtitle upload server to the screen's lifecycle and to this composable's presence in
 * composition. An observer stops the server when the lifecycle owner reaches ON_STOP, and disposal
 * stops it as well. The dialogDisposed flag set on disposal is what publishServerState and
 * publishServerError check before writing state.
 */
package tv.lumen.browse.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Job
import tv.lumen.browse.data.subtitles.SubtitleUploadServer

@Composable
internal fun SubtitleImportLocalServerLifecycle(
    dialogDisposed: MutableState<Boolean>,
    serverJob: MutableState<Job?>,
    serverRef: MutableState<SubtitleUploadServer?>,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // All four values are keys, so if the lifecycle owner or a state holder changes, the old
    // observer is removed and the server stopped before a new observer is registered.
    DisposableEffect(lifecycleOwner, dialogDisposed, serverJob, serverRef) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                stopServerNow(serverJob, serverRef)
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            // The flag is raised first so that a server start still in flight sees it, and
            // publishServerState shuts that server down instead of publishing it.
            dialogDisposed.value = true
            lifecycleOwner.lifecycle.removeObserver(observer)
            stopServerNow(serverJob, serverRef)
        }
    }
}
