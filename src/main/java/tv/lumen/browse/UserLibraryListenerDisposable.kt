/*
 * Undoes a user-library subscription when its Compose effect is disposed: cancels any runnable
 * still queued on the handler, then unregisters the listener.
 */
package tv.lumen.browse

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import tv.lumen.browse.data.UserLibrary

internal class UserLibraryListenerDisposable(
    private val pending: Ref.ObjectRef<Runnable?>,
    private val listener: () -> Unit,
    private val main: Handler,
) : DisposableEffectResult {
    override fun dispose() {
        pending.element?.let { main.removeCallbacks(it) }
        UserLibrary.removeListener(listener)
    }
}
