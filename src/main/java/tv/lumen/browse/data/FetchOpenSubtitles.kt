/*
 * Looks up captions for an IMDb id through the OpenSubtitles REST search. It runs an English-only
 * query and an all-language query at the same time in the caller's scope, then merges both lists
 * through CatalogRepository's dedup-and-sort step. A network, HTTP or JSON failure makes that
 * query contribute nothing instead of throwing.
 */
package tv.lumen.browse.data

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import okhttp3.Request

import org.json.JSONArray

internal suspend fun CoroutineScope.fetchOpenSubtitles(
    imdb: String,
    season: Int,
    episode: Int,
): List<Caption> {
    // For example, "tt123" becomes "123". A blank result means there is no usable id, so no
    // request is sent.
    val imdbNum = imdb.removePrefix("tt").trim()
    if (imdbNum.isBlank()) return emptyList()
    // The episode path is used only when both season and episode are positive; otherwise the
    // search is by id alone.
    val path =
        if (season > 0 && episode > 0) {
            "episode-$episode/imdbid-$imdbNum/season-$season"
        } else {
            "imdbid-$imdbNum"
        }
    val engDeferred = async { parseSubtitleList("https://rest.opensubtitles.org/search/$path/sublanguageid-eng") }
    val allDeferred = async { parseSubtitleList("https://rest.opensubtitles.org/search/$path") }
    return CatalogRepository.deduplicateAndSortCaptions(engDeferred.await() + allDeferred.await())
}

private fun parseSubtitleList(url: String): List<Caption> {
    val req =
        Request.Builder()
            .url(url)
            .header("User-Agent", "TemporaryUserAgent")
            .get()
            .build()
    val body =
        runCatching {
            CatalogRepository.subHttp.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        }.getOrNull().orEmpty()
    // A failed request leaves the body empty, which fails to parse, so the query returns an empty
    // list.
    val arr = runCatching { JSONArray(body) }.getOrNull() ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optString("IDSubtitleFile").trim()
            val lang = obj.optString("LanguageName").trim().ifBlank { "English" }
            if (id.isNotBlank()) {
                add(
                    Caption(
                        id = "os-$id",
                        language = lang.lowercase(Locale.ROOT),
                        label = lang,
                        url = "https://subs5.strem.io/en/download/subencoding-stremio-utf8/src-api/file/$id",
                    ),
                )
            }
        }
    }
}
