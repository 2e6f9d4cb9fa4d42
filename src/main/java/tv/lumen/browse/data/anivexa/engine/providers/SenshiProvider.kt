/*
 * Builds a playback description for one episode from an AniList id. It first maps the AniList id
 * to a MAL id, which is cached. It then fetches that episode's embed list and picks the first
 * entry whose status matches the requested audio. From that entry it builds a JSON object with
 * streams, downloads, intro/outro markers and request headers. An empty embed list or no audio
 * match returns an error object from ProviderUtils, while a missing MAL id throws. The
 * episode-list fetch only supplies markers, so its failure does not stop the result.
 */
package tv.lumen.browse.data.anivexa.engine.providers

import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.data.anivexa.engine.AnivexaCache
import tv.lumen.browse.data.anivexa.engine.AnivexaHttp
import tv.lumen.browse.data.anivexa.engine.AnivexaMediaResolver
import tv.lumen.browse.data.anivexa.engine.AnivexaProvider
import tv.lumen.browse.data.anivexa.engine.ProviderUtils

object SenshiProvider : AnivexaProvider {

    override val slug = "senshi"

    private const val BASE = "https://senshi.live"

    override suspend fun watch(anilistId: Int, audio: String, episode: Int): JSONObject {
        val malId = resolveMalId(anilistId)

        val embeds = fetchEmbeds(malId, episode)
        if (embeds.isEmpty()) {
            return ProviderUtils.jsonError("Senshi: no sources for episode $episode")
        }

        // Any status other than "dub" in any letter case, including an empty one, counts as
        // non-dub, and any audio value other than "dub" asks for non-dub. For example, audio "sub"
        // with statuses ["dub", "sub"] picks the second entry.
        val matched = embeds.firstOrNull { isDub(it.optString("status")) == (audio == "dub") }
            ?: return ProviderUtils.jsonError("Senshi: no $audio source for episode $episode")

        // Intro/outro markers are optional; a failed lookup just leaves them at zero.
        val epList = runCatching { fetchEpisodeList(malId) }.getOrDefault(emptyList())
        // Episodes are matched on ep_id equal to the requested number; when none matches, epInfo
        // is null and all four marker values fall back to 0.
        val epInfo = epList.firstOrNull { it.optInt("ep_id") == episode }

        val intro = JSONObject()
            .put("start", epInfo?.optInt("intro_start", 0) ?: 0)
            .put("end", epInfo?.optInt("intro_end", 0) ?: 0)
        val outro = JSONObject()
            .put("start", epInfo?.optInt("outro_start", 0) ?: 0)
            .put("end", epInfo?.optInt("outro_end", 0) ?: 0)

        // The url field becomes the hls stream with priority 5 and is the only one marked active;
        // the server2 and serverFM embeds follow at priorities 3 and 2. Each is added only when
        // its field is non-blank, so streams can be empty even when an entry matched.
        val streams = JSONArray()
        if (matched.optString("url").isNotBlank()) {
            streams.put(
                JSONObject()
                    .put("url", matched.optString("url"))
                    .put("type", "hls")
                    .put("server", "Senshi")
                    .put("referer", "$BASE/")
                    .put("priority", 5)
                    .put("isActive", true)
            )
        }
        matched.optString("server2").takeIf { it.isNotBlank() }?.let {
            streams.put(
                JSONObject()
                    .put("url", it)
                    .put("type", "embed")
                    .put("server", "StreamNin")
                    .put("referer", "$BASE/")
                    .put("priority", 3)
                    .put("isActive", false)
            )
        }
        matched.optString("serverFM").takeIf { it.isNotBlank() }?.let {
            streams.put(
                JSONObject()
                    .put("url", it)
                    .put("type", "embed")
                    .put("server", "FileMoon")
                    .put("referer", "$BASE/")
                    .put("priority", 2)
                    .put("isActive", false)
            )
        }

        val downloads = JSONArray()
        matched.optString("download").takeIf { it.isNotBlank() }?.let {
            downloads.put(JSONObject().put("url", it).put("label", "Download"))
        }

        return JSONObject()
            .put("anilistId", anilistId)
            .put("malId", malId)
            .put("episode", episode)
            .put("audio", audio)
            .put("intro", intro)
            .put("outro", outro)
            .put("streams", streams)
            .put("downloads", downloads)
            .put(
                "headers",
                JSONObject()
                    .put(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
                    )
                    .put("Referer", "$BASE/")
            )
    }

    private suspend fun resolveMalId(anilistId: Int): Int {
        val key = "np:senshi:$anilistId"
        // The cached value is cast straight to Int, matching what set stores below.
        AnivexaCache.get(key)?.let { return it as Int }

        // Only a successful lookup is cached, so a missing idMal throws out of watch and is looked
        // up again on the next call.
        val media = AnivexaMediaResolver.getMedia(anilistId)
        val malId = media.idMal
            ?: throw IllegalStateException("Senshi: no MAL ID found for AniList $anilistId")

        AnivexaCache.set(key, malId, AnivexaCache.showIdentityTtl())
        return malId
    }

    private fun headers(): Map<String, String> = mapOf("Referer" to "$BASE/")

    private fun fetchEpisodeList(malId: Int): List<JSONObject> {
        // A null response or text that is not a JSON array gives an empty list, and array elements
        // that are not objects are dropped.
        val text = AnivexaHttp.getText("$BASE/episodes/$malId", headers()) ?: return emptyList()
        val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private fun fetchEmbeds(malId: Int, epNum: Int): List<JSONObject> {
        // An empty list from here makes watch report that the episode has no sources.
        val text = AnivexaHttp.getText("$BASE/episode-embeds/$malId/$epNum", headers())
            ?: return emptyList()
        val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private fun isDub(status: String): Boolean = status.lowercase() == "dub"
}
