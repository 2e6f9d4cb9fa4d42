/*
 * Wraps one provider's playSources call; resolved is used only for its title in the error log, not
 * in the request.
 */
package tv.lumen.browse.data

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun fetchVixSrcSources(
    tmdb: Int?,
    se: Int,
    ep: Int,
    targetLang: String,
    resolved: CatalogItem,
): List<PlaybackSource> = if (tmdb == null) {
    // With no tmdb id there is nothing to request, so the provider is never called.
    emptyList()
} else {
    // CancellationException must escape runCatching, otherwise a cancelled coroutine would carry
    // on as if the provider returned nothing.
    runCatching { CatalogRepository.vixsrc.playSources(tmdb, se, ep, targetLang) }
        .onFailure { if (it is CancellationException) throw it; Log.e("LumenCatalog", "vixsrc failed for ${resolved.title}", it) }
        .getOrDefault(emptyList())
}
