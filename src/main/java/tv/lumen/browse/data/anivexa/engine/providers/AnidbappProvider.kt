/*
 * Resolves an AniList show id to a series on the provider site and returns the stream entries for
 * one episode as JSON. watch drives the whole path: resolveSeries searches with several title
 * queries and confirms a hit by the external ids linked on its page, then caches the match.
 * fetchProviderEpisodes lists the site's episodes, and inferOffset shifts the requested number to
 * the site's numbering. fetchLanguages and languageForAudio pick a track, and streamsForEmbed
 * scrapes its embed page for an HLS playlist. Every request goes through fetch on one shared
 * client, whose cookie jar keeps cookies per host in memory for as long as the object lives.
 */
package tv.lumen.browse.data.anivexa.engine.providers

import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.core.IPv4FirstDns
import tv.lumen.browse.data.anivexa.engine.AnivexaCache
import tv.lumen.browse.data.anivexa.engine.AnivexaMedia
import tv.lumen.browse.data.anivexa.engine.AnivexaMediaResolver
import tv.lumen.browse.data.anivexa.engine.AnivexaProvider
import tv.lumen.browse.data.anivexa.engine.ProviderUtils

object AnidbappProvider : AnivexaProvider {
    override val slug = "anidbapp"
    private const val BASE = "https://anidb.app"

    /**
     * Keyed by host. Each list is guarded by synchronizing on the list itself, because OkHttp may
     * load and save cookies from several threads at once.
     */
    private val cookieStore = ConcurrentHashMap<String, MutableList<Cookie>>()
    private val client = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .cookieJar(object : CookieJar {
            // Copies the list while holding the lock, so OkHttp reads a snapshot that later saves
            // cannot change. An unknown host gets an empty list.
            override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieStore[url.host]?.let { synchronized(it) { it.toList() } }.orEmpty()
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                val list = cookieStore.getOrPut(url.host) { mutableListOf() }
                // A cookie with the same name and domain replaces the stored one, so the newest
                // Set-Cookie wins. Expiry is not checked here.
                synchronized(list) { cookies.forEach { c -> list.removeAll { it.name == c.name && it.domain == c.domain }; list.add(c) } }
            }
        })
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Returns a JSON error when the mapped episode is missing, and an empty streams array when no
     * usable language or embed exists. Exceptions from resolveSeries or the network pass through
     * to the caller.
     */
    override suspend fun watch(anilistId: Int, audio: String, episode: Int): JSONObject {
        val series = resolveSeries(anilistId)
        val providerEpisodes = fetchProviderEpisodes(series.getInt("siteId"))
        // A failed media lookup is tolerated. With null episode counts, inferOffset returns 0 and
        // the requested number is used unchanged.
        val media = runCatching { AnivexaMediaResolver.getMedia(anilistId) }.getOrNull()
        // Example: the site lists episodes 13 to 24 and AniList expects 12. Since 13 > 12, the
        // offset is 12, so requested episode 1 looks up site number 13.
        val providerEpisode = inferOffset(providerEpisodes, media?.episodes) + episode
        val targetEp = providerEpisodes.find { it.optInt("number") == providerEpisode }
            ?: return ProviderUtils.jsonError("AniDB.app episode $episode not found")
        val languages = fetchLanguages(targetEp.getInt("id"), series.getString("slug"))
        val chosenLanguage = languageForAudio(languages, audio)
        val embedUrl = chosenLanguage?.optString("embed_url").orEmpty()
        // This reply leaves out the language key because no track was chosen.
        if (embedUrl.isBlank()) return JSONObject().put("anilistId", anilistId).put("episode", episode).put("providerEpisode", providerEpisode).put("audio", audio).put("streams", JSONArray())
        // The non-null assertion holds: a null chosenLanguage yields a blank embedUrl, which has
        // already returned above.
        val streams = streamsForEmbed(ProviderUtils.decodeEntities(embedUrl), audio, chosenLanguage!!)
        return JSONObject().put("anilistId", anilistId).put("episode", episode).put("providerEpisode", providerEpisode).put("audio", audio).put("language", chosenLanguage.optString("code")).put("streams", streams)
    }

    private suspend fun resolveSeries(anilistId: Int): JSONObject {
        // The cache key includes the provider slug, so other providers' entries for the same
        // AniList id stay separate.
        val key = "np:$slug:$anilistId"
        val cached = AnivexaCache.get(key) as JSONObject?
        if (cached != null) return cached
        val media = AnivexaMediaResolver.getMedia(anilistId)
        val queries = searchQueries(media)
        val seen = mutableMapOf<String, JSONObject>()
        // Queries run in order and the first hit for a slug is kept. Later duplicates are dropped,
        // so each page is checked at most once per pass.
        for (q in queries) for (h in search(q)) {
            val slug = h.getString("slug")
            seen.putIfAbsent(slug, h)
        }
        // Prefer a page that links the exact AniList id
        for (item in seen.values) {
            // A page that fails to load or comes back blank is skipped rather than ending the
            // search.
            val html = fetchHtml("$BASE/anime/${item.getString("slug")}", "$BASE/home") ?: continue
            val ids = parseExternalIds(html)
            if (ids.optInt("anilistId") != anilistId) continue
            // siteId comes from the search hit, or else from the slug's trailing number:
            // "some-show-123" gives 123, and a slug with no trailing number gives 0.
            val resolved = JSONObject()
                .put("slug", item.getString("slug"))
                .put("siteId", item.optInt("siteId").takeIf { it > 0 } ?: item.getString("slug").substringAfterLast("-").toIntOrNull() ?: 0)
                .put("title", parsePageTitle(html).ifBlank { item.optString("title") })
                .put("matchType", "anilist")
                .put("matchScore", 1)
            AnivexaCache.set(key, resolved, AnivexaCache.showIdentityTtl())
            return resolved
        }
        // Fall back to the MAL id for pages without an AniList link
        media.idMal?.let { malTarget ->
            for (item in seen.values) {
                val html = fetchHtml("$BASE/anime/${item.getString("slug")}", "$BASE/home") ?: continue
                val ids = parseExternalIds(html)
                // Pages that link any AniList id were already rejected in the first pass as
                // another show, so only pages without that link may match by MAL id.
                if (ids.optInt("anilistId") > 0) continue
                if (ids.optInt("malId") != malTarget) continue
                // Same shape as the AniList match, but marked as a MAL match with the lower score
                // 0.9.
                val resolved = JSONObject().put("slug", item.getString("slug")).put("siteId", item.optInt("siteId").takeIf { it > 0 } ?: item.getString("slug").substringAfterLast("-").toIntOrNull() ?: 0).put("title", parsePageTitle(html).ifBlank { item.optString("title") }).put("matchType", "mal").put("matchScore", 0.9)
                AnivexaCache.set(key, resolved, AnivexaCache.showIdentityTtl())
                return resolved
            }
        }
        // Nothing is cached on failure, so the next call repeats the whole search.
        throw IllegalStateException("AniDB.app match not found for AniList $anilistId")
    }

    /**
     * Uses up to five titles. Example: "A B C D E" adds itself and "A B C D", because titles
     * longer than four words also get a four-word prefix. The set drops repeats, and strings under
     * two characters are removed.
     */
    private fun searchQueries(media: AnivexaMedia): List<String> {
        val titles = AnivexaMediaResolver.buildTitles(media)
        val out = mutableSetOf<String>()
        for (title in titles.take(5)) {
            out.add(title)
            val words = title.trim().split(Regex("\\s+"))
            if (words.size > 4) out.add(words.take(4).joinToString(" "))
        }
        return out.filter { it.length >= 2 }
    }

    /**
     * The suggestions response is scanned as HTML text for anchors marked data-search-item. Each
     * anchor must point to /anime/<slug> to count.
     */
    private fun search(query: String): List<JSONObject> {
        val json = fetchXhr("$BASE/search/suggestions?q=${URLEncoder.encode(query, "UTF-8")}", "$BASE/home").orEmpty()
        val results = mutableListOf<JSONObject>()
        Regex("<a\\b[^>]*data-search-item\\b[^>]*>[\\s\\S]*?</a>", RegexOption.IGNORE_CASE).findAll(json).forEach { block ->
            val anchor = Regex("<a\\b[^>]*>", RegexOption.IGNORE_CASE).find(block.value)?.value ?: return@forEach
            // Absolute links are cut to their path, so relative and absolute hrefs both meet the
            // /anime/ prefix check below.
            val href = ProviderUtils.attr(anchor, "href").let { if (it.startsWith("http")) URI(it).path else it }
            val slugMatch = Regex("^/anime/([^/?#]+)").find(href) ?: return@forEach
            val slug = slugMatch.groupValues[1]
            val titleMatch = Regex("<p\\b[^>]*class=[\"'][^\"']*text-sm[^\"']*[\"'][^>]*>([\\s\\S]*?)</p>", RegexOption.IGNORE_CASE).find(block.value)
            val title = ProviderUtils.stripTags(titleMatch?.groupValues?.get(1).orEmpty())
            val siteId = slug.substringAfterLast("-").toIntOrNull() ?: 0
            // With no title paragraph, the slug with its hyphens turned to spaces is used as the
            // title.
            results.add(JSONObject().put("slug", slug).put("title", title.ifBlank { slug.replace("-", " ") }).put("siteId", siteId))
        }
        // The browse page is tried only when the suggestions gave no usable hit. Its anime-card
        // links are deduplicated by the raw captured path.
        if (results.isEmpty()) {
            val html = fetchHtml("$BASE/browse?q=${URLEncoder.encode(query, "UTF-8")}", "$BASE/home").orEmpty()
            val seen = mutableSetOf<String>()
            Regex("<a\\b[^>]*href=[\"'](?:https://anidb\\.app)?/anime/([^\"']+)[\"'][^>]*class=[\"'][^\"']*\\banime-card\\b", RegexOption.IGNORE_CASE).findAll(html).forEach { c ->
                val raw = c.groupValues[1]
                if (seen.add(raw)) {
                    val siteId = raw.substringAfterLast("-").toIntOrNull() ?: 0
                    results.add(JSONObject().put("slug", raw).put("title", raw.replace("-", " ")).put("siteId", siteId))
                }
            }
        }
        return results
    }

    /**
     * Only the first link of each kind counts. A missing link gives 0, which the callers read as
     * "no id".
     */
    private fun parseExternalIds(html: String): JSONObject {
        val obj = JSONObject()
        obj.put("anilistId", Regex("https://anilist\\.co/anime/(\\d+)", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.toIntOrNull() ?: 0)
        obj.put("malId", Regex("https://myanimelist\\.net/anime/(\\d+)", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.toIntOrNull() ?: 0)
        return obj
    }

    private fun parsePageTitle(html: String): String = ProviderUtils.stripTags(Regex("<h1\\b[^>]*>([\\s\\S]*?)</h1>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1).orEmpty())

    /**
     * Returns an empty list on a failed request or a missing episodes key. A body that is not JSON
     * makes JSONObject throw.
     */
    private fun fetchProviderEpisodes(siteId: Int): List<JSONObject> {
        val json = fetchJson("$BASE/api/frontend/anime/$siteId/episodes", "$BASE/anime/$siteId") ?: return emptyList()
        val arr = JSONObject(json).optJSONArray("episodes") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * Second case, example: the site numbers run 2 to 13 and 12 episodes are expected. The span 12
     * >= 12 gives offset 1, so episode 1 maps to 2. A short span starting at or below the expected
     * count gives 0.
     */
    private fun inferOffset(episodes: List<JSONObject>, expectedEpisodes: Int?): Int {
        val numbers = episodes.map { it.optInt("number") }.filter { it > 0 }
        if (numbers.isEmpty() || expectedEpisodes == null) return 0
        val first = numbers.min()
        val last = numbers.max()
        return when {
            first > expectedEpisodes -> first - 1
            first > 1 && last - first + 1 >= expectedEpisodes -> first - 1
            else -> 0
        }
    }

    private fun fetchLanguages(episodeId: Int, seriesSlug: String): List<JSONObject> {
        val json = fetchJson("$BASE/api/frontend/episode/$episodeId/languages", "$BASE/anime/$seriesSlug") ?: return emptyList()
        val arr = JSONObject(json).optJSONArray("languages") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * "sub" selects Japanese codes, and any other value selects English ones. The code field is
     * matched first, then the name field, case-insensitively.
     */
    private fun languageForAudio(langs: List<JSONObject>, audio: String): JSONObject? {
        val codes = if (audio == "sub") listOf("jpn", "ja", "japanese") else listOf("eng", "en", "english")
        return langs.find { it.optString("code").lowercase() in codes } ?: langs.find { it.optString("name").lowercase() in codes }
    }

    /**
     * The HLS entry, when found, gets priority 5 and its embed's origin as referer. The embed
     * entry is always added with priority 4 and is active only when no playlist was found.
     */
    private fun streamsForEmbed(embedUrl: String, audio: String, language: JSONObject): JSONArray {
        val embedHtml = fetchHtml(embedUrl, mapOf("Referer" to "$BASE/")).orEmpty()
        val playlist = extractHls(embedHtml)
        return JSONArray().apply {
            if (playlist != null) put(JSONObject().put("url", playlist).put("type", "hls").put("audio", audio).put("language", language.optString("code")).put("server", "AniDB.app").put("embed", embedUrl).put("referer", "${URI(embedUrl).scheme}://${URI(embedUrl).host}/").put("priority", 5).put("isActive", true))
            put(JSONObject().put("url", embedUrl).put("type", "embed").put("audio", audio).put("language", language.optString("code")).put("server", "AniDB.app-embed").put("referer", "$BASE/").put("priority", 4).put("isActive", playlist == null))
        }
    }

    /**
     * The patterns are tried in order and the first match wins: an explicit file: key, then a
     * master.m3u8 URL, then any .m3u8 URL.
     */
    private fun extractHls(html: String): String? {
        for (p in listOf(Regex("file\\s*:\\s*[\"'](https?://[^\"']+\\.m3u8[^\"']*)[\"']", RegexOption.IGNORE_CASE), Regex("[\"'](https?://[^\"']+/master\\.m3u8[^\"']*)[\"']", RegexOption.IGNORE_CASE), Regex("[\"'](https?://[^\"']+\\.m3u8[^\"']*)[\"']", RegexOption.IGNORE_CASE))) {
            val m = p.find(html) ?: continue
            return ProviderUtils.decodeEntities(m.groupValues[1])
        }
        return null
    }

    /**
     * The referer may be a String, sent as Referer, or a Map, whose entries become headers as they
     * stand. Any other type adds nothing.
     */
    private fun fetchHtml(url: String, referer: Any): String? = fetch(url, mutableMapOf<String, String>().apply { put("Accept", "text/html,application/xhtml+xml"); put("Accept-Language", "en-US,en;q=0.9"); if (referer is String) put("Referer", referer); if (referer is Map<*, *>) referer.forEach { (k, v) -> put("$k", "$v") } })
    private fun fetchXhr(url: String, referer: String): String? = fetch(url, mapOf("Accept" to "application/json, text/html, */*;q=0.8", "X-Requested-With" to "XMLHttpRequest", "Referer" to referer))
    private fun fetchJson(url: String, referer: String): String? = fetchXhr(url, referer)
    /**
     * The call runs synchronously and blocks the calling thread. Network errors throw, while a
     * non-2xx status or a blank body returns null. Passed headers are set after User-Agent, so
     * they can replace it.
     */
    private fun fetch(url: String, headers: Map<String, String>): String? {
        val req = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36").get().apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            return if (!r.isSuccessful) null else text.takeIf { it.isNotBlank() }
        }
    }
}
