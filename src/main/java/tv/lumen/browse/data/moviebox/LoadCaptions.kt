/*
 * Fetches subtitle tracks for one playback source of a catalog item through getPlayJson and maps
 * the returned captions array into Caption values. Entries need a URL and a language other than
 * "off". A missing id or label falls back to the language code. Only the first entry for each
 * language is kept.
 */
package tv.lumen.browse.data.moviebox

import tv.lumen.browse.data.Caption
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.PlaybackSource

internal suspend fun MovieBoxClient.captions(
    item: CatalogItem,
    source: PlaybackSource,
): List<Caption> {
    val detailPath = item.slug.trim()
    // The subject id falls back to the item id when blank. With no slug, subject id or stream id,
    // no request is made and the list is empty.
    val subjectId = item.subjectId.ifBlank { item.id }.trim()
    if (detailPath.isBlank() || subjectId.isBlank() || source.streamId.isBlank()) return emptyList()
    // Adaptive sources are queried with format DASH and all others with MP4.
    val format = if (source.isAdaptive) "DASH" else "MP4"
    val url = "https://h5-api.aoneroom.com/wefeed-h5api-bff/subject/caption" +
        "?format=$format" +
        "&id=${source.streamId}" +
        "&subjectId=$subjectId" +
        "&detailPath=$detailPath"
    val data = getPlayJson(url, detailPath) ?: return emptyList()
    val arr = data.optJSONArray("captions") ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val caption = arr.optJSONObject(i) ?: continue
            val captionUrl = caption.optString("url").trim()
            val lang = caption.optString("lan").trim()
            if (captionUrl.isBlank() || lang.isBlank() || lang.equals("off", true)) continue
            add(
                Caption(
                    id = caption.optString("id").ifBlank { lang },
                    language = lang,
                    label = caption.optString("lanName").ifBlank { lang.uppercase() },
                    url = captionUrl,
                ),
            )
        }
    }.distinctBy { it.language }
}
