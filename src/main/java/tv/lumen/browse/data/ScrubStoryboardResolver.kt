/*
 * Turns a storyboard VTT URL into parsed thumbnail cues and remembers each success for the life of
 * the process. resolve answers from the map when it can. Otherwise it fetches on the IO
 * dispatcher, signing the URL through ScrubThumbCdn when the URL is on that host, and parses the
 * text with ThumbnailStoryboard.parse. A failed fetch, a non-2xx status or zero cues returns null
 * and stores nothing, so a later call tries again. clearAll empties the map.
 */
package tv.lumen.browse.data

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.lumen.browse.core.IPv4FirstDns

/** Fetches and parses a source's storyboard `.vtt` once per URL. */
object ScrubStoryboardResolver {

    data class ResolvedStoryboard(val vttUrl: String, val cues: List<ThumbnailStoryboard.Cue>)

    /**
     * Keyed by the unsigned VTT URL. Two concurrent misses for one URL both fetch, and the last
     * result written wins.
     */
    private val resolved = ConcurrentHashMap<String, ResolvedStoryboard>()

    private val http = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /** The storyboard behind [vttUrl], or null when there is none or it can't be read. */
    suspend fun resolve(vttUrl: String): ResolvedStoryboard? {
        if (vttUrl.isBlank()) return null
        resolved[vttUrl]?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching {
                val fetchUrl = if (ScrubThumbCdn.isOurHost(vttUrl)) ScrubThumbCdn.signedUrl(vttUrl) ?: vttUrl else vttUrl
                http.newCall(Request.Builder().url(fetchUrl).build()).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    // Parses against the unsigned vttUrl rather than fetchUrl, so relative image
                    // paths are resolved against it.
                    val cues = ThumbnailStoryboard.parse(response.body?.string().orEmpty(), vttUrl)
                    cues.takeIf { it.isNotEmpty() }?.let { ResolvedStoryboard(vttUrl, it) }
                }
            }.getOrNull()?.also { resolved[vttUrl] = it }
        }
    }

    fun clearAll() {
        resolved.clear()
    }
}
