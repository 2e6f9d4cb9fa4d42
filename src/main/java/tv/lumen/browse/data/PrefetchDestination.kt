/*
 * Hands circle images for up to eight spotlight items, then posters for up to twenty items of each
 * row, to CatalogRepository's enqueue helpers, row by row.
 */
package tv.lumen.browse.data

import android.content.Context
import coil3.SingletonImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.prefetchDestination(context: Context, page: BrowsePage) {
    val loader = SingletonImageLoader.get(context)
    page.spotlight.take(8).forEach { item ->
        CatalogRepository.enqueueCircle(context, loader, item.posterUrl)
    }
    page.rows.forEach { row ->
        ensureActive()
        row.items.take(20).forEach { item ->
            CatalogRepository.enqueuePoster(context, loader, item.posterUrl)
        }
        // Short pause between rows so the loader queue is not flooded at once.
        delay(24)
    }
}
