/*
 * Finds streams for one episode from a single JSON API and its player pages. watch first calls
 * fetchServers through findEpisodeLink to pick the episode link whose server name matches the
 * requested audio. That link goes to fetchPlayerLinks, and resolvePlayerStream then scrapes each
 * player page for a direct HLS URL. Player links that can't be resolved still appear as
 * low-priority embed entries. Aside from the fixed base URL, no state is shared between calls.
 */
package tv.lumen.browse.data.anivexa.engine.providers

import java.net.URI
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.data.anivexa.engine.AnivexaHttp
import tv.lumen.browse.data.anivexa.engine.AnivexaProvider
import tv.lumen.browse.data.anivexa.engine.ProviderUtils

object AnibdProvider : AnivexaProvider {
    override val slug = "anibd"
    private const val BASE = "https://epeng.animeapps.top"

    /**
     * Ranking: the first resolved server gets priority 5 and is active, later resolved ones get 4,
     * and embed fallbacks get 1.
     */
    override suspend fun watch(anilistId: Int, audio: String, episode: Int): JSONObject {
        val playerLink = findEpisodeLink(anilistId, audio, episode)
            ?: return ProviderUtils.jsonError("anibd episode $episode not found")
        val servers = fetchPlayerLinks(playerLink)
        val arr = JSONArray()
        // first is cleared only after a successful resolve, so a failing first server doesn't take
        // the active slot.
        var first = true
        for (srv in servers) {
            val link = srv.optString("link")
            if (link.isBlank()) continue
            try {
                val (resolved, referer) = resolvePlayerStream(link)
                arr.put(JSONObject().apply {
                    put("url", resolved); put("type", "hls")
                    put("server", srv.optString("server", "AniBD"))
                    put("referer", referer); put("priority", if (first) 5 else 4)
                    put("isActive", first)
                })
                first = false
            } catch (_: Exception) {
                arr.put(
                    JSONObject().apply {
                        // If the link can't be parsed as a URI, the referer is left empty.
                        val base = runCatching { URI(link).let { "${it.scheme}://${it.host}/" } }.getOrDefault("")
                        put("url", link); put("type", "embed")
                        put("server", srv.optString("server", "AniBD"))
                        put("referer", base); put("priority", 1); put("isActive", false)
                    }
                )
            }
        }
        // This is reached when no player links came back or every link was blank.
        if (arr.length() == 0) return ProviderUtils.jsonError("anibd: no streams for episode $episode")
        return JSONObject().also {
            it.put("anilistId", anilistId)
            it.put("episode", episode)
            it.put("audio", audio)
            it.put("streams", arr)
        }
    }

    /**
     * A server name that doesn't contain "dub", blank ones included, counts as "sub". An audio
     * argument other than "sub" or "dub" therefore never matches.
     */
    private fun audioFromServerName(name: String): String =
        if (name.contains("dub", ignoreCase = true)) "dub" else "sub"

    /**
     * The AniList id is sent as epid. A failed request, a non-array body or non-object entries all
     * yield an empty list or are skipped.
     */
    private fun fetchServers(anilistId: Int): List<JSONObject> {
        val url = "$BASE/api2.php?epid=$anilistId"
        val raw = AnivexaHttp.getText(url) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }.getOrElse { emptyList() }
    }

    private fun fetchPlayerLinks(providerLink: String): List<JSONObject> {
        // The whole episode link is URL-encoded into the data query parameter.
        val url = "$BASE/apilink.php?data=${URLEncoder.encode(providerLink, "UTF-8")}"
        val raw = AnivexaHttp.getText(url) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }.getOrElse { emptyList() }
    }

    /**
     * Servers are scanned in response order and the first episode-number match wins. If that match
     * has a blank link, the result is null and later servers are not tried.
     */
    private fun findEpisodeLink(anilistId: Int, audio: String, epNum: Int): String? {
        for (srv in fetchServers(anilistId)) {
            if (audioFromServerName(srv.optString("server_name")) != audio) continue
            val sd = srv.optJSONArray("server_data") ?: continue
            for (i in 0 until sd.length()) {
                val item = sd.optJSONObject(i) ?: continue
                // The episode number comes from "name", with "slug" used when name isn't an
                // integer.
                val num = item.optString("name").toIntOrNull()
                    ?: item.optString("slug").toIntOrNull()
                if (num == epNum) return item.optString("link").ifBlank { null }
            }
        }
        return null
    }

    private fun resolvePlayerStream(playerLink: String): Pair<String, String> {
        val u = URI(playerLink)
        val origin = "${u.scheme}://${u.host}"
        val ref = "$origin/"
        // The player page is requested with its own origin as Referer, and that same value is
        // returned for playback.
        val html = AnivexaHttp.getText(playerLink, mapOf("Referer" to ref, "Accept" to "text/html"))
            ?: error("anibd: fetch failed")
        val m = Regex("""videoUrl\s*:\s*"([^"]+)"""").find(html)
            ?: error("anibd: no videoUrl found")
        var url = m.groupValues[1]
        // A relative URL is joined to the origin. For example, "hls/a.m3u8" gets a "/" inserted
        // before it, while "/hls/a.m3u8" is appended as is.
        if (!url.startsWith("http")) url = "$origin${if (url.startsWith("/")) "" else "/"}$url"
        return Pair(url, ref)
    }
}
