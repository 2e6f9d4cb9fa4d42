/*
 * Runs the same null check and fetch for another provider: a null tmdb short-circuits, otherwise
 * the provider's playSources result is returned as is.
 */
package tv.lumen.browse.data

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun fetchVidsparkSources(
    tmdb: Int?,
    se: Int,
    ep: Int,
    targetLang: String,
    resolved: CatalogItem,
): List<PlaybackSource> = if (tmdb == null) {
    emptyList()
} else {
    // getOrDefault supplies emptyList() after a logged failure, so a provider error looks the same
    // to callers as having no sources.
    runCatching { CatalogRepository.vidspark.playSources(tmdb, se, ep, targetLang) }
        .onFailure { if (it is CancellationException) throw it; Log.e("LumenCatalog", "vidspark failed for ${resolved.title}", it) }
        .getOrDefault(emptyList())
}
