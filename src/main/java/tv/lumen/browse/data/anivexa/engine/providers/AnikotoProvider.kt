package tv.lumen.browse.data.anivexa.engine.providers

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.data.anivexa.engine.AnivexaHttp
import tv.lumen.browse.data.anivexa.engine.AnivexaMedia
import tv.lumen.browse.data.anivexa.engine.AnivexaMediaResolver
import tv.lumen.browse.data.anivexa.engine.AnivexaProvider
import tv.lumen.browse.data.anivexa.engine.ProviderUtils
import java.net.URI
import java.net.URLEncoder

object AnikotoProvider : AnivexaProvider {
    override val slug = "anikoto"
    private const val ANIKOTO = "https://anikototv.to"
    private const val MAPPER = "https://mapper.nekostream.site/api/mal"
    private const val SPOOF_REF = "https://hianimes.re/"

    private val langMap = mapOf(
        "en" to "en", "english" to "en", "ja" to "ja", "japanese" to "ja",
        "fr" to "fr", "french" to "fr", "de" to "de", "german" to "de",
        "es" to "es", "spanish" to "es", "pt" to "pt", "portuguese" to "pt",
    )

    private val modifiers = listOf(
        "ova","movie","special","specials","tales","journal","part","season","kanwa","spin-off","theatre"
    )

    override suspend fun watch(anilistId: Int, audio: String, episode: Int): JSONObject {
        if (audio !in listOf("sub", "dub")) return ProviderUtils.jsonError("audio must be sub or dub", 400)

        val media = AnivexaMediaResolver.getMedia(anilistId)
        val show = findAnikotoShow(media)

        val epListJson = getJson("$ANIKOTO/ajax/episode/list/${show.getString("showId")}",
            mapOf("X-Requested-With" to "XMLHttpRequest", "Referer" to "$ANIKOTO/watch/${show.getString("slug")}"))
            ?: return ProviderUtils.jsonError("Could not load episode list")
        val epListHtml = JSONObject(epListJson).optString("result")

        var episodeData: JSONObject? = null
        val epRegex = Regex("""<a\s+[^>]*data-id="([^"]*)"[^>]*>""", RegexOption.IGNORE_CASE)
        epRegex.findAll(epListHtml).forEach { match ->
            val tag = match.value
            // Only the first anchor whose data-num parses to the requested episode is taken, so a
            // non-numeric num never matches.
            if (episodeData == null && attrData(tag, "num").toIntOrNull() == episode) {
                episodeData = JSONObject().put("ids", attrData(tag, "ids"))
                    .put("mal", attrData(tag, "mal"))
                    .put("slug", attrData(tag, "slug"))
                    .put("timestamp", attrData(tag, "timestamp"))
            }
        }
        // An episode with an empty data-ids cannot be queried for servers, so it is reported as
        // not found.
        val ed = episodeData?.takeIf { it.optString("ids").isNotBlank() }
            ?: return ProviderUtils.jsonError("Episode $episode not found for show: ${show.optString("title")}")

        val idsEnc = URLEncoder.encode(ed.getString("ids"), "UTF-8")
        val serverListJson = getJson("$ANIKOTO/ajax/server/list?servers=$idsEnc",
            mapOf("X-Requested-With" to "XMLHttpRequest", "Referer" to "$ANIKOTO/"))
        val serverListData = serverListJson?.let { JSONObject(it) }

        // The MAL id from the media record wins, and the episode's data-mal is the fallback. It
        // may still be null in the result.
        val malId = media.idMal ?: ed.optString("mal").toIntOrNull()

        // Extra servers from the MAL mapper, keyed by server name
        var mappedSources: JSONObject? = null
        val malStr = ed.optString("mal")
        val mappedSlug = ed.optString("slug")
        val mappedTs = ed.optString("timestamp")
        // The mapper is called only when the episode carries all three of mal, slug and timestamp.
        // If it fails, the site's servers are the only source.
        if (malStr.isNotBlank() && mappedSlug.isNotBlank() && mappedTs.isNotBlank()) {
            val mappedUrl = "$MAPPER/${ed.getString("mal")}/${ed.getString("slug")}/${ed.getString("timestamp")}"
            val mappedJson = getJson(mappedUrl, mapOf("Referer" to "$ANIKOTO/"))
            if (mappedJson != null) mappedSources = runCatching { JSONObject(mappedJson) }.getOrNull()
        }

        val serverHtml = serverListData?.optString("result") ?: ""

        val subServerSources = mutableListOf<Pair<String, String>>()
        val dlServerSources = mutableListOf<Pair<String, String>>()

        val typeBlockRegex = Regex("""<div class="type" data-type="([^"]+)">([\s\S]*?)</ul>\s*</div>""", RegexOption.IGNORE_CASE)
        val liRegex = Regex("""<li\s+([^>]*data-link-id[^>]*)>([\s\S]*?)</li>""", RegexOption.IGNORE_CASE)
        typeBlockRegex.findAll(serverHtml).forEach { tb ->
            val type = tb.groupValues[1]
            val inner = tb.groupValues[2]
            liRegex.findAll(inner).forEach { li ->
                val linkId = Regex("""data-link-id="([^"]+)"""").find(li.groupValues[1])?.groupValues?.get(1) ?: return@forEach
                val serverName = ProviderUtils.stripTags(li.groupValues[2])
                // A server counts as a stream unless its block type is "dl" or its name mentions
                // "download" or "kiwi". Those go to downloads whatever the audio, while streams
                // are kept only when the block type equals the requested audio.
                val isSub = type != "dl" && !serverName.lowercase().contains("download") && !serverName.lowercase().contains("kiwi")
                if (isSub) {
                    if (type == audio) subServerSources.add(linkId to serverName)
                } else dlServerSources.add(linkId to serverName)
            }
        }

        mappedSources?.keys()?.forEach { k ->
            if (k == "status") return@forEach
            val serverObj = mappedSources?.optJSONObject(k) ?: return@forEach
            // Trailing dashes and underscores are stripped from the mapper key, so "name__" and
            // "name" share one server name and dedupe against each other.
            val name = k.replace(Regex("[-_]+\$"), "").trim()
            serverObj.optJSONObject(audio)?.optString("url")?.takeIf { it.isNotBlank() }?.let { subServerSources.add(it to name) }
            if (serverObj.optJSONObject(audio)?.optJSONObject("download") != null) {
                val dl = serverObj.optJSONObject(audio)!!.optJSONObject("download")!!
                dl.keys().forEach { q -> dl.optString(q).takeIf { it.isNotBlank() }?.let { dlServerSources.add(it to name) } }
            }
        }

        val streams = JSONArray()
        val subtitlesArr = JSONArray()
        val exportedServers = HashSet<String>()
        val exportedSubs = HashSet<String>()

        subServerSources.forEach { (link, name) ->
            if (!exportedServers.add(name)) return@forEach

            val sourceResp: JSONObject? = if (link.startsWith("http")) JSONObject().put("result", JSONObject().put("url", link))
            else getJson("$ANIKOTO/ajax/server?get=${URLEncoder.encode(link, "UTF-8")}",
                mapOf("X-Requested-With" to "XMLHttpRequest", "Referer" to "$ANIKOTO/"))?.let { JSONObject(it) }
            val embedUrl = sourceResp?.optJSONObject("result")?.optString("url")?.takeIf { it.isNotBlank() } ?: return@forEach

            var intro = JSONObject().put("start", 0).put("end", 0)
            var outro = JSONObject().put("start", 0).put("end", 0)
            sourceResp.optJSONObject("result")?.optJSONObject("skip_data")?.let { skip ->
                skip.optJSONArray("intro")?.let { if (it.length() >= 2) intro = JSONObject().put("start", it.optInt(0)).put("end", it.optInt(1)) }
                skip.optJSONArray("outro")?.let { if (it.length() >= 2) outro = JSONObject().put("start", it.optInt(0)).put("end", it.optInt(1)) }
            }

            // Some embed URLs carry a base64-encoded direct HLS URL after '#'
            var hlsUrl: String? = null
            val base64Marker = "#aHR0c"
            // When the marker is present, everything after the first '#' is base64-decoded and
            // kept only if it names an .m3u8. A failed decode is ignored and the embed URL remains
            // the fallback.
            if (embedUrl.contains(base64Marker)) {
                val b64 = embedUrl.substringAfter("#")
                try {
                    val decoded = String(Base64.decode(b64, Base64.DEFAULT))
                    if (decoded.contains(".m3u8")) hlsUrl = decoded
                } catch (_: Throwable) {}
            }

            val embedSource = extractEmbedSource(embedUrl)
            val subs = JSONArray()
            // A file returned by getSources replaces any URL decoded from the fragment, and only
            // then are its tracks read.
            if (embedSource?.optJSONObject("data")?.optJSONObject("sources")?.optString("file")?.isNotBlank() == true) {
                val sourceData = embedSource!!.getJSONObject("data")
                hlsUrl = sourceData.getJSONObject("sources").getString("file")
                val tracks = sourceData.optJSONArray("tracks")
                if (tracks != null) {
                    for (i in 0 until tracks.length()) {
                        val t = tracks.optJSONObject(i) ?: continue
                        val mapped = mapTrack(t, name)
                        subs.put(mapped)
                        val key = mapped.optString("url")
                        // Each stream lists all its tracks, but the top-level list keeps only the
                        // first track per URL across all streams.
                        if (exportedSubs.add(key)) subtitlesArr.put(mapped)
                    }
                }
            }

            // The Referer is the origin that answered getSources if there is one. Otherwise it is
            // the embed URL's own scheme and host, or the site root when the URL cannot be parsed.
            val referer = embedSource?.optString("origin")?.let { "$it/" } ?: try {
                val uri = URI(embedUrl)
                "${uri.scheme}://${uri.host}/"
            } catch (_: Throwable) { ANIKOTO + "/" }

            val streamObj = JSONObject()
            if (hlsUrl != null) {
                streamObj.put("url", hlsUrl)
                streamObj.put("type", "hls")
            } else {
                streamObj.put("url", embedUrl)
                streamObj.put("type", "embed")
            }
            streamObj.put("server", name)
            streamObj.put("embedUrl", embedUrl)
            streamObj.put("referer", referer)
            streamObj.put("subtitles", subs)
            // Direct HLS streams rank above embeds (5 vs 4), and only the first stream added is
            // marked active.
            streamObj.put("priority", if (hlsUrl != null) 5 else 4)
            streamObj.put("isActive", streams.length() == 0)
            // Skip ranges need at least two array entries, and a 0 to 0 range counts as absent and
            // is left out.
            if (intro.optInt("start") != 0 || intro.optInt("end") != 0) streamObj.put("intro", intro)
            if (outro.optInt("start") != 0 || outro.optInt("end") != 0) streamObj.put("outro", outro)
            streams.put(streamObj)
        }

        val downloads = JSONArray()
        val exportedDownloads = HashSet<String>()
        dlServerSources.forEach { (link, name) ->
            var url: String? = if (link.startsWith("http")) link else null
            if (url == null) {
                val sourceJson = getJson("$ANIKOTO/ajax/server?get=${URLEncoder.encode(link, "UTF-8")}",
                    mapOf("X-Requested-With" to "XMLHttpRequest", "Referer" to "$ANIKOTO/"))
                url = sourceJson?.let { JSONObject(it).optJSONObject("result")?.optString("url") }
            }
            // Blank or already listed download URLs are dropped, so two servers pointing at one
            // file yield a single entry.
            if (url.isNullOrBlank() || !exportedDownloads.add(url)) return@forEach
            downloads.put(JSONObject().put("url", url).put("label", name))
        }

        return JSONObject()
            .put("anilistId", anilistId)
            .put("malId", malId)
            .put("episode", episode)
            .put("audio", audio)
            .put("streams", streams)
            .put("subtitles", subtitlesArr)
            .put("downloads", downloads)
            .put("headers", JSONObject().put("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                .put("Referer", streams.optJSONObject(0)?.optString("referer") ?: "$ANIKOTO/"))
    }

    private suspend fun findAnikotoShow(media: AnivexaMedia): JSONObject {
        val titleEn = media.titleEnglish
        val titleRom = media.titleRomaji
        val synonyms = media.synonyms

        // At most five distinct titles are searched, English first, then romaji, then synonyms.
        // Results are merged by slug, and the first hit is kept.
        val queries = (listOfNotNull(titleEn, titleRom) + synonyms).distinct().take(5)
        val merged = LinkedHashMap<String, JSONObject>()
        for (q in queries) {
            for (item in searchAnikoto(q)) merged.putIfAbsent(item.getString("slug"), item)
        }
        // This throws rather than returning an error object, so the exception reaches callers of
        // watch.
        if (merged.isEmpty()) throw IllegalStateException("No results found on Anikoto for: ${titleEn ?: titleRom}")

        val best = merged.values.map { cand ->
            val score = scoreCandidate(cand, titleEn, titleRom, synonyms)
            cand.put("score", score)
            cand
        }.sortedByDescending { it.optInt("score") }.first()

        val showPage = httpGet("$ANIKOTO/watch/${best.getString("slug")}",
            mapOf("Referer" to "$ANIKOTO/")) ?: throw IllegalStateException("Could not load show page")
        // The first numeric data-id on the show page is taken as the show ID.
        val showId = Regex("""data-id="(\d+)"""").find(showPage)?.groupValues?.get(1)
            ?: throw IllegalStateException("Could not find show ID for slug: ${best.getString("slug")}")

        return JSONObject().put("slug", best.getString("slug")).put("showId", showId).put("title", best.optString("name"))
    }

    private fun scoreCandidate(cand: JSONObject, primaryEn: String?, primaryRoman: String?, synonyms: List<String>): Int {
        val title = ProviderUtils.norm(cand.optString("name"))
        val jp = ProviderUtils.norm(cand.optString("jp"))
        val slug = ProviderUtils.norm(cand.optString("slug"))
        val t = ProviderUtils.norm(primaryEn ?: "")
        val r = ProviderUtils.norm(primaryRoman ?: "")
        var score = 0
        // Exact matches dominate the score: English title 1000, romaji title 900, and romaji
        // against the Japanese name 800.
        if (t.isNotBlank() && title == t) score += 1000
        if (r.isNotBlank() && title == r) score += 900
        if (r.isNotBlank() && jp == r) score += 800

        // Penalise sequels/specials the query does not ask for
        val q = ((primaryEn ?: "") + " " + (primaryRoman ?: "") + " " + synonyms.joinToString(" ")).lowercase()
        for (tok in modifiers) {
            // Each modifier word found in the candidate's title or slug but absent from every
            // query title costs 300. This keeps sequels and specials below the base show unless
            // they were asked for.
            if ((title.contains(tok) || slug.contains(tok)) && !q.contains(tok)) score -= 300
        }

        for (val_ in listOfNotNull(primaryEn, primaryRoman) + synonyms) {
            val v = ProviderUtils.norm(val_)
            // Titles shorter than three normalised characters are skipped so they do not earn
            // loose prefix or substring points.
            if (v.length < 3) continue
            if (title == v) score += 200
            else if (title.startsWith(v) || v.startsWith(title)) score += 80
            else if (title.contains(v) || v.contains(title)) score += 40
            if (jp == v) score += 100
        }
        // The length gap from the English title, or from romaji when English is blank, costs 2 per
        // character. For example, 12 vs 18 characters subtracts 12.
        score -= kotlin.math.abs(title.length - (if (t.isNotBlank()) t else r).length) * 2
        return score
    }

    private fun searchAnikoto(query: String): List<JSONObject> {
        val url = "$ANIKOTO/filter?keyword=${URLEncoder.encode(query, "UTF-8")}"
        val html = httpGet(url, mapOf("Referer" to "$ANIKOTO/")) ?: return emptyList()
        val items = ArrayList<JSONObject>()
        val regex = Regex("""<a\s+class="name d-title"\s+href="https://anikototv\.to/watch/([^"/]+)(?:/ep-\d+)?"[^>]*data-jp="([^"]*)"[^>]*>([\s\S]*?)</a>""")
        regex.findAll(html).forEach { m ->
            items.add(JSONObject()
                .put("slug", m.groupValues[1])
                .put("jp", m.groupValues[2].trim())
                .put("name", ProviderUtils.stripTags(m.groupValues[3])))
        }
        // If the detailed pattern finds nothing, a looser link pattern is tried, with the slug
        // standing in for the name and no Japanese name.
        if (items.isNotEmpty()) return items.distinctBy { it.getString("slug") }

        Regex("""<a\s+href="https://anikototv\.to/watch/([^"/]+)(?:/ep-\d+)?"[^>]*>([\s\S]*?)</a>""")
            .findAll(html).forEach { m ->
                items.add(JSONObject().put("slug", m.groupValues[1]).put("name", m.groupValues[1]).put("jp", ""))
            }
        return items.distinctBy { it.getString("slug") }
    }

    private fun mapTrack(t: JSONObject, source: String): JSONObject {
        val label = t.optString("label")
        // The first word of the label picks the language. Unknown or blank labels fall back to
        // "en", and a blank label is shown as "English".
        val key = label.lowercase().split(" ").firstOrNull() ?: ""
        val srclang = langMap[key] ?: "en"
        return JSONObject().put("url", t.optString("file"))
            .put("label", if (label.isBlank()) "English" else label)
            .put("srclang", srclang)
            .put("default", t.optBoolean("default"))
            .put("source", source)
    }

    /**
     * Any failure here, including a malformed URL or a non-JSON body, returns null so the caller
     * falls back to the embed URL.
     */
    private fun extractEmbedSource(embedUrl: String): JSONObject? {
        return try {
            val html = httpGet(embedUrl, mapOf("Referer" to SPOOF_REF, "Accept-Language" to "en-US,en;q=0.9")) ?: return null
            val id = Regex("""data-id="([^"]*)"""").find(html)?.groupValues?.get(1) ?: return null
            val uri = URI(embedUrl)
            val origin = "${uri.scheme}://${uri.host}"
            val getJsonUrl = "$origin/stream/getSources?id=$id&id=$id"
            val sourcesJson = getJson(getJsonUrl, mapOf("Referer" to "$origin/", "X-Requested-With" to "XMLHttpRequest")) ?: return null
            JSONObject().put("data", JSONObject(sourcesJson)).put("origin", origin)
        } catch (_: Throwable) { null }
    }

    private fun attrData(tag: String, attr: String): String {
        val m = Regex("""data-$attr="([^"]*)"""").find(tag)
        return m?.groupValues?.get(1) ?: ""
    }

    private fun httpGet(url: String, headers: Map<String, String> = emptyMap()): String? =
        AnivexaHttp.getText(url, headers)

    private fun getJson(url: String, headers: Map<String, String> = emptyMap()): String? =
        AnivexaHttp.getText(url, headers + mapOf("Accept" to "application/json,*/*"))
}
