/*
 * Runs store initialization on the IO dispatcher and suspends until it finishes.
 */
package tv.lumen.browse

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun initStoresOnIo(context: Context) {
    withContext(Dispatchers.IO) {
        initStores(context)
    }
}
