/*
 * Resolves an AniList id to HLS streams from the KAA site. watch first uses resolveSeries to match
 * a KAA show through title searches and scoring. It then lists that show's episodes in the locale
 * chosen for the audio, picks the requested episode, and turns each server's id parameter into a
 * manifest URL. A successful series match is cached per AniList id, so later calls skip the
 * search. A missing dub, episode or stream returns a JSON error object, while a failed match or a
 * failed show, episode or server request throws.
 */
package tv.lumen.browse.data.anivexa.engine.providers

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

import tv.lumen.browse.data.anivexa.engine.AnivexaCache
import tv.lumen.browse.data.anivexa.engine.AnivexaHttp
import tv.lumen.browse.data.anivexa.engine.AnivexaMediaResolver
import tv.lumen.browse.data.anivexa.engine.AnivexaProvider
import tv.lumen.browse.data.anivexa.engine.ProviderUtils

object KaaProvider : AnivexaProvider {

    override val slug = "kaa"
    private const val BASE = "https://kaa.lt"
    private const val HLS_BASE = "https://hls.krussdomi.com/manifest"

    override suspend fun watch(anilistId: Int, audio: String, episode: Int): JSONObject {
        val series = resolveSeries(anilistId)
        val showSlug = series.getString("slug")
        val showInfo = kaaShowInfo(showSlug)

        // Prefer the live show info locales, fall back to the cached series locales
        val locales = showInfo.optJSONArray("locales")?.let { a ->
            (0 until a.length()).map { a.getString(it) }
        } ?: series.optJSONArray("locales")?.let { a ->
            (0 until a.length()).map { a.getString(it) }
        } ?: emptyList()

        // Only dub requests are checked against the locales. For example, locales [ja-JP] with
        // audio "dub" return an error, while any other audio value always goes ahead with ja-JP.
        if (audio == "dub" && "en-US" !in locales) {
            return ProviderUtils.jsonError("KAA: no English dub for AniList $anilistId")
        }

        val epMap = buildEpMap(series.getString("slug"), showInfo, if (audio == "dub") "en-US" else "ja-JP")
        // The first entry whose number equals the requested episode wins. Entries with no
        // episode_number get 0 from optInt, so they never match a positive episode.
        val targetEp = epMap.find { it.getInt("number") == episode }
            ?: return ProviderUtils.jsonError("KAA: episode $episode not found for AniList $anilistId")

        val epServers = kaaEpisodeServers(series.getString("slug"), targetEp.getString("fullSlug"))
        val servers = epServers.optJSONArray("servers") ?: JSONArray()

        val streams = JSONArray()
        for (i in 0 until servers.length()) {
            val srv = servers.optJSONObject(i) ?: continue
            val src = srv.optString("src")
            if (src.isBlank()) continue
            // The server source carries the manifest id as a query parameter
            val idMatch = Regex("""[?&]id=([^&]+)""").find(src) ?: continue
            // For example, a src ending in "?id=abc&x=1" gives krId "abc" and the URL
            // HLS_BASE/abc/master.m3u8.
            val krId = idMatch.groupValues[1]
            streams.put(JSONObject().apply {
                put("url", "$HLS_BASE/$krId/master.m3u8")
                put("type", "hls")
                put("server", srv.optString("name", "KAA"))
                put("headers", JSONObject().put("Referer", "https://krussdomi.com/"))
                // Every stream built here gets the same priority, the same Referer header and is
                // marked active. Servers keep the order the endpoint returned them in.
                put("priority", 1)
                put("isActive", true)
            })
        }

        if (streams.length() == 0) {
            return ProviderUtils.jsonError("KAA: could not resolve stream for episode $episode")
        }

        return JSONObject().apply {
            put("anilistId", anilistId)
            put("episode", episode)
            put("audio", audio)
            put("streams", streams)
        }
    }

    private suspend fun resolveSeries(anilistId: Int): JSONObject {
        val cacheKey = "np:kaa:$anilistId"
        val cached = AnivexaCache.get(cacheKey)
        // The cached value is the JSONObject stored at the end of this method, so the cast relies
        // on nothing else writing this key.
        if (cached != null) return cached as JSONObject

        val media = AnivexaMediaResolver.getMedia(anilistId)
        val titles = AnivexaMediaResolver.buildTitles(media)

        val queries = buildKaaQueries(titles)
        if (queries.isEmpty()) throw IllegalStateException("KAA: no usable search queries for AniList $anilistId")

        // Search failures for a single query are ignored; results are deduplicated by slug
        val seen = LinkedHashMap<String, JSONObject>()
        for (query in queries) {
            runCatching {
                for (r in kaaSearch(query)) {
                    val s = r.optString("slug")
                    if (s.isNotBlank()) seen.putIfAbsent(s, r)
                }
            }
        }
        if (seen.isEmpty()) throw IllegalStateException("KAA: no search results for AniList $anilistId")

        // Two thresholds apply: candidates below 0.5 are dropped, and the best remaining one must
        // still reach 0.6. A best score of 0.55 therefore throws the low-confidence error rather
        // than matching.
        val scored = seen.values.mapNotNull { r ->
            val s = scoreCandidate(r, titles, media.seasonYear, media.format)
            if (s >= 0.5) r to s else null
        }.sortedByDescending { it.second }

        if (scored.isEmpty()) throw IllegalStateException("KAA: no confident match for AniList $anilistId")

        val best = scored.first()
        val bestResult = best.first
        val bestScore = best.second
        if (bestScore < 0.6) throw IllegalStateException("KAA: low confidence match for AniList $anilistId")

        val resolved = JSONObject().apply {
            put("slug", bestResult.optString("slug"))
            put("title", bestResult.optString("title_en").ifBlank { bestResult.optString("title") })
            put("locales", bestResult.optJSONArray("locales") ?: JSONArray())
            put("score", bestScore)
        }
        // Only successful matches are cached, so a failed lookup searches again on the next call.
        AnivexaCache.set(cacheKey, resolved, AnivexaCache.showIdentityTtl())
        return resolved
    }

    /**
     * Titles become at most two search strings each, taken from the first four titles. For
     * example, "Shingeki no Kyojin: The Final Season" cleans to six words and yields "Shingeki no"
     * and "Shingeki no Kyojin". Titles of three words or fewer are added whole. The LinkedHashSet
     * keeps first-seen order and drops repeats.
     */
    private fun buildKaaQueries(titles: List<String>): List<String> {
        val queries = LinkedHashSet<String>()
        for (t in titles.take(4)) {
            // Skip titles containing CJK characters
            if (Regex("""[　-鿿一-龯]""").containsMatchIn(t)) continue
            // Java's \w matches only ASCII word characters by default. Accented and other
            // non-ASCII letters are therefore replaced by spaces along with punctuation.
            val clean = Regex("""[^\w\s]""").replace(t, " ").replace(Regex("""\s+"""), " ").trim()
            if (clean.length < 3) continue
            val words = clean.split(" ").filter { it.isNotBlank() }
            when {
                words.size <= 3 -> queries.add(clean)
                else -> {
                    queries.add(words.take(2).joinToString(" "))
                    queries.add(words.take(3).joinToString(" "))
                }
            }
        }
        return queries.toList()
    }

    /**
     * The score is the best name similarity times a year factor, capped at 1.0, then times a
     * format factor. For example, a name score of 0.7 with the same year gives 0.84. If the
     * AniList format is TV and the show type is "ova", that falls to 0.42, below the 0.5 cutoff.
     */
    private fun scoreCandidate(result: JSONObject, anilistTitles: List<String>, seasonYear: Int?, format: String?): Double {
        val titleEn = result.optString("title_en")
        val title = result.optString("title")
        val year = result.optInt("year", 0)
        val showType = result.optString("type").lowercase()

        var bestNameScore = 0.0
        for (t in anilistTitles.take(3)) {
            if (Regex("""[　-鿿一-龯]""").containsMatchIn(t)) continue
            bestNameScore = max(bestNameScore, max(ProviderUtils.diceCoeff(t, titleEn), ProviderUtils.diceCoeff(t, title)))
        }

        val yearScore = when {
            // A missing season year or a non-positive KAA year is neutral rather than a penalty.
            seasonYear == null || year <= 0 -> 1.0
            abs(seasonYear - year) == 0 -> 1.2
            abs(seasonYear - year) == 1 -> 0.8
            else -> 0.5
        }

        val upperFormat = format?.uppercase() ?: ""
        val formatPenalty = when {
            // The movie checks come first, so any mismatch between movie and non-movie gets 0.25
            // before the milder 0.5 type penalties are considered.
            upperFormat == "MOVIE" && showType != "movie" -> 0.25
            upperFormat != "MOVIE" && showType == "movie" -> 0.25
            upperFormat in listOf("OVA", "ONA", "SPECIAL") && showType == "tv" -> 0.5
            upperFormat == "TV" && showType in listOf("ova", "special") -> 0.5
            else -> 1.0
        }

        return (min(1.0, bestNameScore * yearScore) * formatPenalty)
    }

    private fun kaaSearch(query: String): List<JSONObject> {
        val payload = JSONObject().put("page", 1).put("query", query).toString()
        // A null response yields no results. Malformed JSON throws, which the runCatching in
        // resolveSeries absorbs for that query.
        val body = AnivexaHttp.postJson("$BASE/api/fsearch", payload) ?: return emptyList()
        val parsed = JSONObject(body)
        val result = parsed.optJSONArray("result") ?: return emptyList()
        return (0 until result.length()).mapNotNull { result.optJSONObject(it) }
    }

    private fun kaaShowInfo(showSlug: String): JSONObject {
        val body = AnivexaHttp.getText("$BASE/api/show/$showSlug") ?: throw IllegalStateException("kaa show HTTP: $showSlug")
        return JSONObject(body)
    }

    private fun kaaEpisodePage(showSlug: String, ep: Int, lang: String): JSONObject {
        val body = AnivexaHttp.getText("$BASE/api/show/$showSlug/episodes?ep=$ep&lang=$lang") ?: throw IllegalStateException("kaa episodes HTTP")
        return JSONObject(body)
    }

    private fun kaaEpisodeServers(showSlug: String, fullEpSlug: String): JSONObject {
        val body = AnivexaHttp.getText("$BASE/api/show/$showSlug/episode/$fullEpSlug") ?: throw IllegalStateException("kaa episode servers HTTP")
        return JSONObject(body)
    }

    /**
     * The first page is requested with ep=1. Entry 0 of "pages" is taken to be that page and is
     * skipped. Each later page is fetched with the first episode number it lists, and the results
     * are appended in page order.
     */
    private fun kaaAllEpisodes(showSlug: String, lang: String): List<JSONObject> {
        val firstPage = kaaEpisodePage(showSlug, 1, lang)
        val pages = firstPage.optJSONArray("pages") ?: JSONArray()
        val all = mutableListOf<JSONObject>()
        firstPage.optJSONArray("result")?.let { r ->
            for (i in 0 until r.length()) all.add(r.getJSONObject(i))
        }
        // Remaining pages are fetched by the first episode number they list
        if (pages.length() > 1) {
            for (i in 1 until pages.length()) {
                val page = pages.optJSONObject(i) ?: continue
                val eps = page.optJSONArray("eps") ?: continue
                // A page with no listed episodes, or a first number of zero or less, is skipped
                // without a request.
                val targetEp = eps.optInt(0, 0)
                if (targetEp <= 0) continue
                val data = kaaEpisodePage(showSlug, targetEp, lang)
                data.optJSONArray("result")?.let { r ->
                    for (j in 0 until r.length()) all.add(r.getJSONObject(j))
                }
            }
        }
        return all
    }

    /**
     * Builds the list of episode numbers and slugs that watch searches and uses for the servers
     * request.
     */
    private fun buildEpMap(showSlug: String, showInfo: JSONObject, lang: String): List<JSONObject> {
        // Movies expose their single episode slug through the watch URI
        if (showInfo.optString("type") == "movie") {
            val watchUri = showInfo.optString("watch_uri")
            // For example, a watch_uri ending "/ep-1-ab12" gives fullSlug "ep-1-ab12". The movie
            // is always numbered 1, whatever number the slug carries, and lang plays no part on
            // this path.
            val match = Regex("""/(ep-(\d+)-([a-f0-9]+))$""", RegexOption.IGNORE_CASE).find(watchUri)
            return match?.let {
                listOf(JSONObject().put("number", 1).put("fullSlug", it.groupValues[1]))
            } ?: emptyList()
        }
        // Series slugs are rebuilt as "ep-{number}-{slug}", the same shape the movie branch
        // extracts from the watch URI.
        return kaaAllEpisodes(showSlug, lang).map { ep ->
            JSONObject().put("number", ep.optInt("episode_number")).put(
                "fullSlug", "ep-${ep.optInt("episode_number")}-${ep.optString("slug")}"
            )
        }
    }
}
