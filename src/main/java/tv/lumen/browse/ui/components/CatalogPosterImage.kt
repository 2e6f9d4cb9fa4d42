/*
 * Draws an item's poster, taking the URL from the item, then from a cached value, then from at
 * most one lookup through CatalogRepository.resolvePoster. The URL and two flags live in state
 * keyed on item.id, so a new item starts over. Changing the URL rebuilds the request, which makes
 * the painter load again.
 */
package tv.lumen.browse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository

/**
 * Catalog artwork loader.
 *
 * Uses the item's own poster URL, or a cached one when it has none. When no URL is known, or the
 * item's poster fails to load, a replacement URL is resolved once via [CatalogRepository.resolvePoster].
 */
@Composable
fun CatalogPosterImage(
    item: CatalogItem,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.FillBounds,
    alignment: Alignment = Alignment.Center,
    fallback: Color = Color(item.tone),
    contentDescription: String? = null,
    kind: ImageKind = ImageKind.Poster,
) {
    val context = LocalContext.current
    val declaredUrl = item.posterUrl
    // Keyed on item.id, so recomposing with the same item keeps a URL that a lookup put in.
    var url by remember(item.id) {
        mutableStateOf(
            when {
                !declaredUrl.isNullOrBlank() -> declaredUrl
                else -> CatalogRepository.cachedPoster(item.id).orEmpty()
            },
        )
    }
    // Once true, a later Error state starts no replacement lookup.
    var didDecode by remember(item.id) { mutableStateOf(false) }
    // Both lookup paths share this flag. It is set before the suspending call, so a recomposition
    // during the lookup cannot launch a second one.
    var climbedOnce by remember(item.id) { mutableStateOf(false) }

    // No URL at all: resolve one once.
    if (url.isNullOrBlank() && !climbedOnce) {
        LaunchedEffect(item.id) {
            // State is checked again because it may have changed since composition. declaredUrl
            // must be blank, so this path only serves items without their own poster.
            if (url.isNullOrBlank() && declaredUrl.isNullOrBlank() && !climbedOnce) {
                climbedOnce = true
                // A null or blank result leaves url blank, and the set flag stops any further
                // lookup.
                CatalogRepository.resolvePoster(item)?.takeIf { it.isNotBlank() }?.let { url = it }
            }
        }
    }

    // Rebuilt only when url or kind changes, for example after a lookup replaces a failed URL.
    val request = remember(url, kind) {
        buildImageRequest(context, url, kind)
    }

    val painter = rememberAsyncImagePainter(request)
    val state = painter.state.collectAsState().value
    if (state is AsyncImagePainter.State.Success && !didDecode) {
        didDecode = true
    } else if (
        state is AsyncImagePainter.State.Error &&
        !didDecode &&
        !climbedOnce &&
        !declaredUrl.isNullOrBlank()
    ) {
        // The item's own poster failed: try a resolved replacement once.
        LaunchedEffect(item.id, url) {
            // The effect restarts when a replacement URL also fails, but it returns here because
            // climbedOnce is already true.
            if (didDecode || climbedOnce) return@LaunchedEffect
            climbedOnce = true
            CatalogRepository.resolvePoster(item)?.let { alt ->
                if (!didDecode && alt.isNotBlank() && alt != url) {
                    url = alt
                }
            }
        }
    }

    // Loading and error states keep the fallback colour behind the image.
    Box(if (state is AsyncImagePainter.State.Success) modifier else modifier.background(fallback)) {
        // Without a request only the fallback colour shows.
        if (request != null) {
            Image(
                painter = painter,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                alignment = alignment,
                contentScale = contentScale,
            )
        }
    }
}
