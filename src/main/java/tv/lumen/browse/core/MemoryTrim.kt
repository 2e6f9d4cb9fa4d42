package tv.lumen.browse.core

import android.content.Context
import coil3.SingletonImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Process-wide RAM relief around the video path.
 */
object MemoryTrim {
    /** Clears the Coil memory cache before the player opens. */
    suspend fun beforePlayer(context: Context) {
        withContext(Dispatchers.IO) { clearCoilMemory(context) }
    }

    /** Clears the Coil memory cache and requests a GC after the player closes. */
    suspend fun afterPlayer(context: Context) {
        withContext(Dispatchers.IO) {
            clearCoilMemory(context)
            // Only a request; the runtime may ignore it.
            System.gc()
        }
    }

    private fun clearCoilMemory(context: Context) {
        // Any failure getting the loader is swallowed, and a null memory cache is skipped.
        runCatching {
            SingletonImageLoader.get(context.applicationContext).memoryCache?.clear()
        }
    }
}
