/*
 * Turns a raw url and an ImageKind into a cached Coil ImageRequest, and then renders that request
 * inside a Box. The request builder picks a display url, a decode size, disk and memory cache keys
 * and any decoration for each kind. RemoteImage remembers the built request and hands it to
 * AsyncImage. One solid color painter serves as both placeholder and error image. A blank url
 * yields no request and an empty Box.
 */
package tv.lumen.browse.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImage
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.request.allowRgb565
import coil3.request.crossfade
import coil3.request.transformations
import coil3.size.Scale
import coil3.transform.RoundedCornersTransformation
import tv.lumen.browse.R
import tv.lumen.browse.data.ImageCacheKeys
import tv.lumen.browse.data.ImageUrls
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.LumenMotion

/** Builds the cached Coil request for the given image kind; returns null for a blank url. */
fun buildImageRequest(
    context: android.content.Context,
    url: String,
    kind: ImageKind,
    onReady: (() -> Unit)? = null,
): ImageRequest? {
    if (url.isBlank()) return null
    val displayUrl: String
    val diskKey: String
    val w: Int
    val h: Int
    // Each branch must assign all four vals, because the builder below reads every one of them.
    when (kind) {
        ImageKind.Poster -> {
            displayUrl = ImageUrls.poster(url)
            // Poster size comes from dimension resources in pixels for the current density; the
            // other kinds use fixed constants.
            w = context.resources.getDimensionPixelSize(R.dimen.poster_width)
            h = context.resources.getDimensionPixelSize(R.dimen.poster_slot_height)
            diskKey = ImageCacheKeys.poster(displayUrl)
        }
        ImageKind.Circle -> {
            displayUrl = ImageUrls.circle(url)
            w = ImageCacheKeys.CircleW
            h = ImageCacheKeys.CircleH
            diskKey = ImageCacheKeys.circle(displayUrl)
        }
        ImageKind.Backdrop -> {
            displayUrl = ImageUrls.backdrop(url)
            w = ImageCacheKeys.BackdropW
            h = ImageCacheKeys.BackdropH
            diskKey = ImageCacheKeys.backdrop(displayUrl)
        }
    }
    // getDimension returns the radius in float pixels; a radius of 0 later disables rounding.
    val cornerPx = if (kind == ImageKind.Poster) {
        context.resources.getDimension(R.dimen.poster_radius)
    } else {
        0f
    }
    // Rounded posters get their own memory-cache key, separate from the disk key of the
    // undecorated image.
    val memoryKey = if (kind == ImageKind.Poster) "$diskKey#r" else diskKey
    // With size(w, h) and Scale.FILL the image is decoded to cover the whole slot. allowRgb565 is
    // true only for Circle images.
    val req = ImageRequest.Builder(context)
        .data(displayUrl)
        .size(w, h)
        .scale(Scale.FILL)
        .memoryCacheKey(memoryKey)
        .diskCacheKey(diskKey)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .diskCachePolicy(CachePolicy.ENABLED)
        .allowHardware(false)
        .allowRgb565(kind == ImageKind.Circle)
        .apply {
            // Rounded posters skip crossfade. A poster whose radius resolves to 0, and any Circle
            // image, gets neither a transformation nor a crossfade setting here.
            if (kind == ImageKind.Poster && cornerPx > 0f) {
                crossfade(false)
                transformations(RoundedCornersTransformation(cornerPx))
            } else if (kind == ImageKind.Backdrop) {
                crossfade(LumenMotion.heroCrossfade.durationMillis)
            }
        }
    // onReady fires on both success and error, so a caller always gets a completion signal for a
    // finished load; a cancelled load never calls it.
    if (onReady != null) {
        req.listener(
            onStart = {},
            onSuccess = { _, _ -> onReady() },
            onError = { _, _ -> onReady() },
            onCancel = {},
        )
    }
    return req.build()
}

@Composable
fun RemoteImage(
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
    fallback: Color = LumenColors.skeleton,
    contentDescription: String? = null,
    kind: ImageKind = ImageKind.Poster,
    onDisplayed: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val placeholder = remember(fallback) { ColorPainter(fallback) }
    // ctx is not a key. A caller passing a new onDisplayed lambda on each recomposition rebuilds
    // the request each time.
    val request = remember(url, kind, onDisplayed) {
        buildImageRequest(ctx, url, kind, onDisplayed)
    }
    // Size comes from the caller's modifier, which the image then fills.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (request != null) {
            AsyncImage(
                model = request,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                placeholder = placeholder,
                error = placeholder,
                alignment = alignment,
                contentScale = contentScale,
            )
        }
    }
}
