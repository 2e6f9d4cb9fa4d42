package tv.lumen.browse.data

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import tv.lumen.browse.core.CrashLogger
import tv.lumen.browse.data.moviebox.findPlaybackTarget
import tv.lumen.browse.data.moviebox.playSources

/**
 * Fetches playback sources from MovieBox. When the item lacks a slug or subject id, the target is looked up
 * by title and year first. Returns an empty list when no target is found or the request fails.
 */
internal class MovieBoxPlaybackJob(
    private val resolved: CatalogItem,
    private val tmdb: Int?,
    private val season: Int,
    private val episode: Int
) {
    suspend fun run(): List<PlaybackSource> {
        // Use the item itself when it already carries a slug and subject id, else look one up
        val target = if (resolved.slug.isNotBlank() && resolved.subjectId.isNotBlank()) resolved 
            else try { CatalogRepository.client.findPlaybackTarget(resolved.title, resolved.year) } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
        // A failed lookup becomes null. That case and a target with a blank slug are both logged
        // as no_target.
        if (target == null || target.slug.isBlank()) {
            CrashLogger.logEvent("src_fail", "moviebox(${tmdb}): no_target")
            return emptyList()
        }
        return try {
            CatalogRepository.client.playSources(target, season, episode)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The log includes the slug, season, episode and exception class, so failures can be
            // traced. The caller just gets no sources.
            Log.e("LumenCatalog", "playSources failed slug=${target.slug} S$season E$episode", e)
            CrashLogger.logEvent("src_fail", "moviebox(${tmdb}): ex ${e.javaClass.simpleName}")
            emptyList()
        }
    }
}
