/*
 * Warms the image loader's caches for the images a browse page shows first: the hero backdrop of
 * the first spotlight item, circle images for up to eight spotlight items and posters for up to
 * twelve items of the first row. Each request uses the size and cache keys from ImageCacheKeys, so
 * a display request built with the same keys can be served from cache. Requests run concurrently
 * in groups of eight, and the function returns only after every group has finished.
 */
package tv.lumen.browse.data

import android.content.Context
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.prefetchCritical(context: Context, page: BrowsePage) {
    val loader = SingletonImageLoader.get(context)
    // Only the first spotlight item gets a backdrop; an empty spotlight gives null and no backdrop
    // request.
    val backdrop = page.spotlight.firstOrNull()?.let { CatalogRepository.resolveHeroBackdrop(it) }
    // List order decides batching: the backdrop comes first, so it is in the first batch; a
    // backdrop, eight circles and twelve posters make 21 requests, run as batches of 8, 8 and 5.
    val imageRequests = buildList {
        backdrop?.takeIf { it.isNotBlank() }?.let { url ->
            val imageUrl = ImageUrls.backdrop(url)
            add(
                ImageRequest.Builder(context)
                    .data(imageUrl)
                    .size(ImageCacheKeys.BackdropW, ImageCacheKeys.BackdropH)
                    .memoryCacheKey(ImageCacheKeys.backdrop(imageUrl))
                    .diskCacheKey(ImageCacheKeys.backdrop(imageUrl))
                    .build(),
            )
        }
        page.spotlight.take(8).forEach { item ->
            if (item.posterUrl.isNotBlank()) {
                val url = ImageUrls.circle(item.posterUrl)
                add(
                    ImageRequest.Builder(context)
                        .data(url)
                        .size(ImageCacheKeys.CircleW, ImageCacheKeys.CircleH)
                        .memoryCacheKey(ImageCacheKeys.circle(url))
                        .diskCacheKey(ImageCacheKeys.circle(url))
                        .build(),
                )
            }
        }
        // Only the first row is prefetched here; a page with no rows adds no posters.
        page.rows.firstOrNull()?.items?.take(12)?.forEach { item ->
            if (item.posterUrl.isNotBlank()) {
                val url = ImageUrls.poster(item.posterUrl)
                add(
                    ImageRequest.Builder(context)
                        .data(url)
                        .size(ImageCacheKeys.PosterW, ImageCacheKeys.PosterH)
                        .memoryCacheKey(ImageCacheKeys.poster(url))
                        .diskCacheKey(ImageCacheKeys.poster(url))
                        .build(),
                )
            }
        }
    }
    // Load in batches of eight, waiting for each batch before starting the next.
    imageRequests.chunked(8).forEach { batch ->
        batch.map { request -> async { loader.execute(request) } }.awaitAll()
    }
}
