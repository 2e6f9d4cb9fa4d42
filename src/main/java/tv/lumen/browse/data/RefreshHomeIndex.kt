/*
 * Sends the numeric ids of known items whose quality is non-blank and not "HD" to the launch
 * refresh. It does nothing when no persist context is set.
 */
package tv.lumen.browse.data

import tv.lumen.browse.data.vidspark.VidsparkIndex

internal suspend fun refreshHomeIndex() {
    val ctx = CatalogRepository.persistContext ?: return
    val itemsToFetch =
        CatalogRepository.knownItemQualities.entries
            .filter { it.value.isNotBlank() && it.value != "HD" }
            .mapNotNull { it.key.removePrefix("tmdb:").toIntOrNull() }

    VidsparkIndex.ensureLaunchRefreshed(ctx, itemsToFetch)
}
