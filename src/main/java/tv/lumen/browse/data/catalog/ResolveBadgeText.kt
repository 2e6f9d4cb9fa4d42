package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.vidspark.VidsparkIndex

/** Badge text for one title, looked up in the Vidspark index. */
private suspend fun resolveBadgeText(tmdbId: Int, isTv: Boolean): String? {
    // A null result means no badge text, and callers must handle that.
    return VidsparkIndex.badgeFor(tmdbId, isTv)
}
