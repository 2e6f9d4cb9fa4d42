/*
 * Waits 2.5 seconds, then starts warming three indexes using the application-wide scope rather
 * than the caller's scope.
 */
package tv.lumen.browse.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.lumen.browse.LumenApplication
import tv.lumen.browse.data.playable.VixSrcEpisodeIndex
import tv.lumen.browse.data.vidspark.VidsparkIndex
import tv.lumen.browse.data.vixsrc.VixSrcCatalogIndex

internal class WarmUpIndexes(
    private val app: LumenApplication,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 2500 milliseconds.
        delay(2500)
        VixSrcCatalogIndex.warm(app.appScope, context.applicationContext)
        VixSrcEpisodeIndex.warm(app.appScope, context.applicationContext)
        // Launched as a separate coroutine on the application scope, so invoke returns without
        // waiting for this warm-up.
        app.appScope.launch { VidsparkIndex.warm(context) }
    }
}
