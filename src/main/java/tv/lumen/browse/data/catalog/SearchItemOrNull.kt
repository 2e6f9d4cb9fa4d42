/*
 * Converts one search hit into a catalog item marked available or not, and returns null for
 * unavailable titles unless they look like anime.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.tmdb.TmdbSearchHit
import tv.lumen.browse.data.vidspark.VidsparkIndex

internal suspend fun SourceCatalogClient.searchItemOrNull(
    hit: TmdbSearchHit,
    toProbe: HashSet<String>,
): CatalogItem? {
    // Builds the same key format toProbe holds, e.g. a TV hit with tmdbId 42 gives "t:42".
    val key = (if (hit.isTv) "t" else "m") + ":" + hit.tmdbId
    var available = true

    if (!VidsparkIndex.allows(hit.tmdbId, hit.isTv)) {
        // Only titles queued for probing get verified; the rest count as unavailable.
        available = if (key in toProbe) {
            VidsparkIndex.verifyAndAllow(hit.tmdbId, hit.isTv)
        } else {
            false
        }
    }

    // Available hits always pass; unavailable ones pass only when isLikelyAnime.
    val failedAnimeFilter = !available && !hit.isLikelyAnime()
    if (failedAnimeFilter) {
        return null
    }

    return toSearchCatalogItem(hit, available)
}
