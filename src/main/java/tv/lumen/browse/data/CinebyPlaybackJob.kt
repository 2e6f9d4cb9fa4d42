package tv.lumen.browse.data

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

/**
 * Fetches playback sources from Cineby by TMDB id. Returns an empty list when there is no TMDB id or the
 * request fails.
 */
internal class CinebyPlaybackJob(
    private val tmdb: Int?,
    private val resolved: CatalogItem,
    private val season: Int,
    private val episode: Int,
    private val targetLang: String
) {
    suspend fun run(): List<PlaybackSource> {
        return try {
            // With no TMDB id this returns the empty list straight away, and Cineby is never
            // called.
            val tmdbId = tmdb ?: return emptyList()
            CatalogRepository.cineby.playSources(
                tmdbId,
                resolved.title,
                resolved.year.toIntOrNull() ?: 0,
                season,
                episode,
                targetLang
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e("LumenCatalog", "cineby failed for ${resolved.title}", e)
            emptyList()
        }
    }
}
