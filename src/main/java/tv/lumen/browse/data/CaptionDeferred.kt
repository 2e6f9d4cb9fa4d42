package tv.lumen.browse.data

import kotlinx.coroutines.CoroutineScope

/**
 * Loest alle Untertitel fuer den aufgeloesten Eintrag ueber das Repository auf.
 */
suspend fun CoroutineScope.captionDeferred(
    resolved: CatalogItem,
    tmdb: Int,
    se: Int,
    ep: Int,
    isTv: Boolean
): List<Caption> = CatalogRepository.resolveAllCaptions(
    resolved,
    tmdb,
    se,
    ep,
    isTv
)
