/*
 * Builds an episode's playable sources from the play endpoint, with DASH entries placed ahead of
 * the merged streams and hls entries.
 */
package tv.lumen.browse.data.moviebox

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.PlaybackSource

internal suspend fun MovieBoxClient.playSources(item: CatalogItem, season: Int, episode: Int): List<PlaybackSource> {
    val slug = item.slug.trim()
    val subjectId = item.subjectId.ifBlank { item.id }.trim()
    // Either identifier being blank yields an empty list rather than a request.
    if (slug.isBlank() || subjectId.isBlank()) return emptyList()
    val url = "https://h5-api.aoneroom.com/wefeed-h5api-bff/subject/play?subjectId=$subjectId&se=$season&ep=$episode&detailPath=$slug&streamSignType=1"
    val data = getPlayJson(url, slug) ?: return emptyList()
    // Merging keeps the first entry per URL, then orders the result highest height first.
    val preferred = (data.optJSONArray("streams").toPlaybackSources() + data.optJSONArray("hls").toPlaybackSources())
        .distinctBy { it.url }
        .sortedByDescending { it.height }
    val dash = data.optJSONArray("dash").toPlaybackSources("DASH")
        .filter { it.height > 0 || it.url.isNotBlank() }
    // DASH entries keep response order and always lead the returned list.
    return dash + preferred
}
