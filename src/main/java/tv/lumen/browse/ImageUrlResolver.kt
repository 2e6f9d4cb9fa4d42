package tv.lumen.browse

import android.content.Context
import coil3.SingletonImageLoader
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.ImageCacheKeys
import tv.lumen.browse.data.ImageUrls

/**
 * Resolves catalog artwork to its resized URL and cache key (ImageUrls, ImageCacheKeys), the same
 * pair RemoteImage asks for, and warms the image disk cache with it.
 */
class ImageUrlResolver(private val context: Context) {

    /**
     * Fetches into the disk cache every poster of the cached catalog pages that is not there yet.
     * Memory is left alone, so warming never pushes out the images on screen.
     */
    suspend fun warmAll() = withContext(Dispatchers.IO) {
        val loader = SingletonImageLoader.get(context)
        val urls = CatalogRepository.pages.values
            .flatMap { page -> page.spotlight + page.rows.flatMap { it.items } }
            .map { it.posterUrl }
            .filter { it.isNotBlank() }
            .distinct()
        for (raw in urls) {
            val url = ImageUrls.poster(raw)
            val key = ImageCacheKeys.poster(url)
            val cached = loader.diskCache?.openSnapshot(key)?.also { it.close() } != null
            if (cached) continue
            loader.enqueue(
                ImageRequest.Builder(context)
                    .data(url)
                    .diskCacheKey(key)
                    .memoryCachePolicy(CachePolicy.DISABLED)
                    .build(),
            )
        }
    }
}
