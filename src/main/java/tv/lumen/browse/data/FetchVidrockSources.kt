/*
 * Fetches playback sources from one provider for a tmdb id, season and episode, returning an empty
 * list when the id is null.
 */
package tv.lumen.browse.data

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun fetchVidrockSources(
    tmdb: Int?,
    se: Int,
    ep: Int,
    targetLang: String,
    resolved: CatalogItem,
): List<PlaybackSource> = if (tmdb == null) {
    emptyList()
} else {
    // Any failure other than cancellation is logged under the "LumenCatalog" tag and swallowed, so
    // callers never see an exception here.
    runCatching { CatalogRepository.vidrock.playSources(tmdb, se, ep, targetLang) }
        .onFailure { if (it is CancellationException) throw it; Log.e("LumenCatalog", "vidrock failed for ${resolved.title}", it) }
        .getOrDefault(emptyList())
}
