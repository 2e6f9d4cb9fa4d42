/*
 * Checks whether one season and episode of a catalog item can be played by querying the play
 * endpoint and scanning its streams, hls and dash arrays for a usable entry. It returns false when
 * an identifier is blank, when season or episode is below one, or when the request yields no data.
 */
package tv.lumen.browse.data.moviebox

import org.json.JSONArray

import tv.lumen.browse.data.CatalogItem

internal suspend fun MovieBoxClient.isEpisodePlayable(item: CatalogItem, season: Int, episode: Int): Boolean {
    val slug = item.slug.trim()
    val subjectId = item.subjectId.ifBlank { item.id }.trim()
    if (slug.isBlank() || subjectId.isBlank()) return false
    if (season <= 0 || episode <= 0) return false
    val url = "https://h5-api.aoneroom.com/wefeed-h5api-bff/subject/play?subjectId=$subjectId&se=$season&ep=$episode&detailPath=$slug&streamSignType=1"
    val data = getPlayJson(url, slug, MovieBoxClient.probeHttp) ?: return false
    // A missing hasResource flag counts as true, so only an explicit false rejects early.
    if (!data.optBoolean("hasResource", true)) return false
    val streams = data.optJSONArray("streams")
    val hls = data.optJSONArray("hls")
    val dash = data.optJSONArray("dash")
    return streams.hasUrl() || hls.hasUrl() || dash.hasUrl()
}

private fun JSONArray?.hasUrl(): Boolean {
    if (this == null) return false
    for (i in 0 until length()) {
        val obj = optJSONObject(i) ?: continue
        val streamUrl = obj.optString("url").trim()
        // An entry counts when it has a URL and a positive height, taken from the largest number
        // in its comma-separated resolutions or else from its height field; for example, "360,
        // 720" gives 720.
        if (streamUrl.isNotBlank() && (obj.optString("resolutions").split(',').mapNotNull { it.trim().toIntOrNull() }.maxOrNull() ?: obj.optInt("height", 0)) > 0) return true
        // Any .m3u8 URL passes even without a resolution or height.
        if (streamUrl.contains(".m3u8", ignoreCase = true)) return true
    }
    return false
}
