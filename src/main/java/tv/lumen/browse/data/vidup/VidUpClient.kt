/*
 * Fetches subtitle tracks for a movie or an episode from vidup.to and turns the JSON answer into
 * Caption objects. captionsVidUp runs on the IO dispatcher and sends one GET with Referer and
 * Origin set to the site. Any network error, non-success status or unreadable body ends in an
 * empty list instead of an exception.
 */
package tv.lumen.browse.data.vidup

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import tv.lumen.browse.core.IPv4FirstDns
import tv.lumen.browse.data.Caption

/**
 * Subtitle lookup on vidup.to by TMDB id: `/api/subtitles/movie/{tmdb}` or
 * `/api/subtitles/tv/{tmdb}/{season}/{episode}` answers a JSON array of `{url, lang, label}`.
 */
class VidUpClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(18, TimeUnit.SECONDS)
        .followRedirects(true)
        .build(),
) {
    suspend fun captionsVidUp(tmdbId: Int, season: Int, episode: Int): List<Caption> =
        withContext(Dispatchers.IO) {
            // A non-positive id makes no request.
            if (tmdbId <= 0) return@withContext emptyList()
            // Both season and episode must be positive for the tv path, so a call with (42, 1, 0)
            // asks for /api/subtitles/movie/42.
            val url = if (season > 0 && episode > 0) "$BASE/api/subtitles/tv/$tmdbId/$season/$episode"
                else "$BASE/api/subtitles/movie/$tmdbId"
            val req = Request.Builder().url(url).header("Referer", "$BASE/").header("Origin", BASE).get().build()
            val body = runCatching {
                http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
            }.onFailure { Log.w(TAG, "request error for $url: $it") }.getOrNull().orEmpty()
            // The body of a failed call is empty, which fails JSONArray parsing and yields an
            // empty list.
            val arr = runCatching { JSONArray(body) }.getOrNull() ?: return@withContext emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val subUrl = o.optString("url").trim()
                    val lang = o.optString("lang").trim()
                    // Entries without a URL or language are skipped, but i still counts them, so
                    // ids keep the array position: the fourth entry is vidup-42-3 even if an
                    // earlier one was dropped.
                    if (subUrl.isBlank() || lang.isBlank()) continue
                    // A blank label falls back to the upper-cased language, so "en" is shown as
                    // "EN".
                    add(Caption(id = "vidup-$tmdbId-$i", language = lang, label = o.optString("label").ifBlank { lang.uppercase() }, url = subUrl))
                }
            }
        }

    private companion object {
        const val TAG = "LumenVidUp"
        const val BASE = "https://vidup.to"
    }
}
