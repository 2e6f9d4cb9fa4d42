package tv.lumen.browse.data.anivexa.engine.providers

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the stream data a ReAnime server embed page carries: the JSON object in its
 * `<script type="application/json">` block.
 */
object ReanimeDecrypt {
    data class DecryptedStream(
        val url: String,
        val subtitles: JSONArray,
        val thumbnailsVtt: String?,
        val videoTitle: String?,
        val introChapter: JSONObject?,
        val outroChapter: JSONObject?,
    )

    private val DATA_SCRIPT =
        Regex("""<script\b[^>]*type=["']application/json["'][^>]*>([\s\S]*?)</script>""", RegexOption.IGNORE_CASE)

    /** Throws when the page carries no stream data; the provider records that server as failed. */
    fun decryptEmbed(embedHtml: String): DecryptedStream {
        val raw = DATA_SCRIPT.find(embedHtml)?.groupValues?.get(1)?.trim()
            ?: throw IllegalStateException("No stream data in embed")
        val data = JSONObject(raw)
        // Subtitle entries keep url/label and carry their language as srclang.
        val subtitles = JSONArray()
        data.optJSONArray("subtitles")?.let { arr ->
            for (i in 0 until arr.length()) {
                val t = arr.optJSONObject(i) ?: continue
                val url = t.optString("url")
                if (url.isBlank()) continue
                val lang = t.optString("srclang").ifBlank { t.optString("lang") }.ifBlank { "en" }
                subtitles.put(JSONObject().put("url", url).put("srclang", lang).put("label", t.optString("label").ifBlank { lang }))
            }
        }
        return DecryptedStream(
            url = data.optString("url").trim(),
            subtitles = subtitles,
            thumbnailsVtt = data.optString("thumbnails_vtt").takeIf { it.isNotBlank() },
            videoTitle = data.optString("title").takeIf { it.isNotBlank() },
            introChapter = data.optJSONObject("intro"),
            outroChapter = data.optJSONObject("outro"),
        )
    }
}
