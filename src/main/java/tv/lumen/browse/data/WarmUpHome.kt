/*
 * Soft-prefetches whatever page the shared reference holds when invoked, ignoring any failure.
 */
package tv.lumen.browse.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class WarmUpHome(
    private val context: Context,
    private val home: Ref.ObjectRef<BrowsePage>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The element is read at call time, not construction, and the discarded Result drops any
        // exception.
        runCatching { CatalogRepository.prefetchPageSoft(context, home.element) }
    }
}
