package tv.lumen.browse.ui.browse.leanback

import android.widget.ImageView
import coil3.dispose
import coil3.imageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.request.target
import coil3.request.transformations
import coil3.transform.CircleCropTransformation
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.ImageCacheKeys
import tv.lumen.browse.data.ImageUrls

/**
 * Loads catalog artwork into the leanback views through the app's Coil loader, with the same
 * resized URLs and cache keys as the Compose images and the prefetch, so a warmed image is reused.
 */
object BrowseImageLoader {

    /** Poster at the ImageUrls size, or decoded at width by height when the card gives its size. */
    fun loadPoster(image: ImageView, item: CatalogItem, width: Int? = null, height: Int? = null) {
        if (clearIfBlank(image, item.posterUrl)) return
        val url = ImageUrls.poster(item.posterUrl)
        val builder = ImageRequest.Builder(image.context)
            .data(url)
            .diskCacheKey(ImageCacheKeys.poster(url))
            .allowHardware(false)
            .target(image)
        // A card-sized decode keeps Coil's own size-aware memory key instead of the shared one.
        if (width != null && height != null && width > 0 && height > 0) {
            builder.size(width, height)
        } else {
            builder.size(ImageCacheKeys.PosterW, ImageCacheKeys.PosterH)
                .memoryCacheKey(ImageCacheKeys.poster(url))
        }
        image.context.imageLoader.enqueue(builder.build())
    }

    /** Round thumbnail of the poster for the hero circles. */
    fun loadCircle(image: ImageView, item: CatalogItem) {
        if (clearIfBlank(image, item.posterUrl)) return
        val url = ImageUrls.circle(item.posterUrl)
        val request = ImageRequest.Builder(image.context)
            .data(url)
            .size(ImageCacheKeys.CircleW, ImageCacheKeys.CircleH)
            .memoryCacheKey(ImageCacheKeys.circle(url) + "#c")
            .diskCacheKey(ImageCacheKeys.circle(url))
            .transformations(CircleCropTransformation())
            .allowHardware(false)
            .target(image)
            .build()
        image.context.imageLoader.enqueue(request)
    }

    /** Hero backdrop; onLoaded runs on the main thread once the image is set, never for a blank URL. */
    fun loadBackdrop(image: ImageView, item: CatalogItem, onLoaded: () -> Unit) {
        if (clearIfBlank(image, item.backdropUrl)) return
        val url = ImageUrls.backdrop(item.backdropUrl)
        val request = ImageRequest.Builder(image.context)
            .data(url)
            .size(ImageCacheKeys.BackdropW, ImageCacheKeys.BackdropH)
            .memoryCacheKey(ImageCacheKeys.backdrop(url))
            .diskCacheKey(ImageCacheKeys.backdrop(url))
            .allowHardware(false)
            .target(image)
            .listener(onSuccess = { _, _ -> onLoaded() })
            .build()
        image.context.imageLoader.enqueue(request)
    }

    // A recycled view with no artwork must not keep the previous item's image or pending load.
    private fun clearIfBlank(image: ImageView, url: String): Boolean {
        if (url.isNotBlank()) return false
        image.dispose()
        image.setImageDrawable(null)
        return true
    }
}
