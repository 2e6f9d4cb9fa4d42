package tv.lumen.browse.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.lumen.browse.data.cinemeta.CinemetaClient
import tv.lumen.browse.data.vixsrc.VixSrcCatalogIndex

/**
 * Fires the five caption providers in parallel (VidSpark, VidRock, Cineby,
 * VidUp and OpenSubtitles) and concatenates their results in that order.
 * A failing VidSpark, VidRock, VidUp or OpenSubtitles fetch yields an empty
 * list instead of dropping the others.
 *
 * OpenSubtitles needs an IMDb id: it is taken from the VixSrc index, then from
 * the metahub backdrop or poster URL, and finally looked up on TMDB. Without
 * one, that provider contributes nothing.
 */
internal suspend fun CoroutineScope.fetchAllCaptions(
    tmdb: Int,
    se: Int,
    ep: Int,
    resolved: CatalogItem,
    isTv: Boolean,
): ArrayList<Caption> {
    val vidSpark = async { runCatching { CatalogRepository.vidspark.captions(tmdb, se, ep) }.getOrDefault(emptyList()) }
    val vidRock = async { runCatching { CatalogRepository.vidrock.captions(tmdb, se, ep) }.getOrDefault(emptyList()) }
    val cineby = async { fetchCinebyCaptions(tmdb, se, ep) }
    val vidUp = async { runCatching { CatalogRepository.vidup.captionsVidUp(tmdb, se, ep) }.getOrDefault(emptyList()) }
    val openSubs = async {
        // First non-null id wins, so the TMDB lookup runs only when the index and both metahub
        // URLs give nothing.
        val imdb = VixSrcCatalogIndex.imdbFor(tmdb)
            ?: CinemetaClient.imdbFromMetahubUrl(resolved.backdropUrl)
            ?: CinemetaClient.imdbFromMetahubUrl(resolved.posterUrl)
            ?: CatalogRepository.tmdbClient.imdbFor(tmdb, isTv)
        // A blank id counts as missing, the same as null.
        if (imdb.isNullOrBlank()) emptyList()
        else runCatching { fetchOpenSubtitles(imdb, se, ep) }.getOrDefault(emptyList())
    }
    // awaitAll keeps list order, so the merged order is fixed however the fetches finish.
    val allLists = listOf(vidSpark, vidRock, cineby, vidUp, openSubs).awaitAll()
    // Duplicates across providers are kept.
    return ArrayList<Caption>().apply { allLists.forEach { addAll(it) } }
}
