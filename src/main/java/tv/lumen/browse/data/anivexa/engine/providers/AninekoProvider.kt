/*
 * Turns an AniList id and episode number into stream entries scraped from the AniNeko site. A call
 * first resolves the series slug, which is cached per AniList id. On a cache miss it searches the
 * site with title variants and ranks the hits by title similarity, adding a bonus when a series'
 * scraped episode count is close to the expected count. It then fetches the episode page, groups
 * the server embeds into sub and dub, and tries to turn each embed of the requested audio into a
 * direct HLS link.
 */
package tv.lumen.browse.data.anivexa.engine.providers

import java.net.URI
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

import tv.lumen.browse.data.anivexa.engine.AnivexaCache
import tv.lumen.browse.data.anivexa.engine.AnivexaHttp
import tv.lumen.browse.data.anivexa.engine.AnivexaMediaResolver
import tv.lumen.browse.data.anivexa.engine.AnivexaProvider
import tv.lumen.browse.data.anivexa.engine.ProviderUtils

/**
 * ANINEKO - scrapes the episode page for server embeds and pulls HLS m3u8 links out of them,
 * falling back to the embed URL when none is found.
 */
object AninekoProvider : AnivexaProvider {
    override val slug = "anineko"
    private const val BASE = "https://anineko.to"

    override suspend fun watch(anilistId: Int, audio: String, episode: Int): JSONObject {
        val series = resolveSeries(anilistId)
        // Only a resolved series whose mode is "offset" shifts the number. For example, offset 12
        // with episode 1 asks for ep-13, while the response still reports the requested episode.
        val providerEpisode = if (series.optString("mode") == "offset") episode + series.optInt("offset", 0) else episode
        val epSlug = "ep-$providerEpisode"

        val streams = scrapeEpisodeWatch(series.getString("slug"), epSlug, audio)

        return JSONObject().apply {
            put("anilistId", anilistId)
            put("episode", episode)
            put("providerEpisode", providerEpisode)
            put("audio", audio)
            put("streams", streams)
        }
    }

    private suspend fun resolveSeries(anilistId: Int): JSONObject {
        val key = "np:anineko:$anilistId"
        // A cache hit skips every search and scrape for this AniList id.
        AnivexaCache.get(key)?.let { return it as JSONObject }
        val media = AnivexaMediaResolver.getMedia(anilistId)
        val titles = AnivexaMediaResolver.buildTitles(media)
        val candidates = findTopSlugs(titles)
        if (candidates.isEmpty()) throw IllegalStateException("AniNeko match not found for AniList $anilistId")
        val expectedEpisodes = media.episodes
        var selected: JSONObject? = null
        var selectedScore = 0.0
        for (candidate in candidates) {
            val slug = candidate.getString("slug")
            val episodes = scrapeSeries(slug)
            var score = candidate.optDouble("score", 0.0)
            // The bonus applies when at least 80% of the expected episodes were scraped. With 12
            // expected, 10 scraped episodes qualify (10 >= 9.6) and 9 do not.
            if (expectedEpisodes != null && episodes.size >= expectedEpisodes * 0.8) score += 0.1
            if (score > selectedScore) { selectedScore = score; selected = candidate }
        }
        // The fallback is the top-ranked candidate from findTopSlugs.
        val picked = selected ?: candidates.first()
        val result = JSONObject()
            .put("slug", picked.getString("slug")).put("title", picked.optString("title"))
            .put("mode", "standard").put("offset", 0).put("score", picked.optDouble("score", 0.0))
        // The stored identity always uses standard mode with offset 0.
        AnivexaCache.set(key, result, AnivexaCache.showIdentityTtl())
        return result
    }

    private fun findTopSlugs(titles: List<String>): List<JSONObject> {
        // Each slug keeps the title from the search hit that found it first, and insertion order
        // is preserved.
        val results = linkedMapOf<String, String>()
        for (title in titles.take(4)) {
            for (query in buildSearchQueries(title)) {
                // A failed search only drops that query; the remaining queries still run.
                try { for (hit in search(query)) results.putIfAbsent(hit.first, hit.second) } catch (e: Throwable) { /* next */ }
            }
        }
        return results.map { (slug, candTitle) ->
            val score = titles.take(2).fold(0.0) { best, t -> maxOf(best, titleScore(t, candTitle, slug)) }
            JSONObject().put("slug", slug).put("title", candTitle).put("score", score)
        }.filter { it.optDouble("score") >= 0.5 }.sortedByDescending { it.optDouble("score") }.take(6)
    }

    private fun buildSearchQueries(title: String): List<String> {
        val out = linkedSetOf(title)
        val words = title.trim().split(Regex("\\s+"))
        // "Attack on Titan Final Season" has five words, so it also yields "Attack on Titan Final"
        // and "Attack on Titan".
        if (words.size > 4) out.add(words.take(4).joinToString(" "))
        if (words.size > 3) out.add(words.take(3).joinToString(" "))
        // Queries shorter than three characters are discarded.
        return out.filter { it.length >= 3 }
    }

    private fun titleScore(query: String, candidate: String, slug: String): Double {
        val fromTitle = ProviderUtils.diceCoeff(query, candidate)
        // Turning hyphens into spaces lets a slug such as one-piece be compared like a title.
        val fromSlug = ProviderUtils.diceCoeff(query, slug.replace("-", " "))
        return maxOf(fromTitle, fromSlug)
    }

    private fun search(query: String): List<Pair<String, String>> {
        val url = "$BASE/browser?keyword=${URLEncoder.encode(query, "UTF-8")}"
        val html = AnivexaHttp.getText(url) ?: return emptyList()
        val out = mutableListOf<Pair<String, String>>()
        Regex("""<a\b[^>]*class=["'][^"']*nv-anime-thumb[^"']*["'][^>]*>[\s\S]*?</a>""", RegexOption.IGNORE_CASE)
            .findAll(html).forEach { wm ->
                val block = wm.value
                val anchor = Regex("<a\\b[^>]*>", RegexOption.IGNORE_CASE).find(block) ?: return@forEach
                val href = ProviderUtils.attr(anchor.value, "href")
                // The slug is the path segment after /watch/. Anchors without one are skipped.
                val slug = Regex("/watch/([^/?#]+)").find(href)?.groupValues?.get(1) ?: return@forEach
                // The title is taken from an h3 or an nv-anime-title element. Failing that, it is
                // rebuilt from the slug.
                val cTitle = Regex("""<(?:h3|[^>]+class=["'][^"']*nv-anime-title[^"']*["'][^>]*)>([\s\S]*?)</(?:h3|[^>]+)>""", RegexOption.IGNORE_CASE)
                    .find(block)?.let { ProviderUtils.stripTags(it.groupValues[1]) } ?: slug.replace("-", " ")
                out.add(slug to cTitle)
            }
        return out
    }

    private fun scrapeSeries(slug: String): List<JSONObject> {
        val html = AnivexaHttp.getText("$BASE/watch/$slug") ?: return emptyList()
        val out = mutableListOf<JSONObject>()
        Regex("""<article\b[^>]*class=["'][^"']*nv-info-episode-item[^"']*["'][^>]*>([\s\S]*?)</article>""", RegexOption.IGNORE_CASE)
            .findAll(html).forEach { wm ->
                val block = wm.groupValues[1]
                val anchor = Regex("""<a\b[^>]*class=["'][^"']*nv-info-episode-main[^"']*["'][^>]*>""", RegexOption.IGNORE_CASE).find(block) ?: return@forEach
                val href = ProviderUtils.attr(anchor.value, "href")
                // The episode number comes from the /ep-N part of the link. Items without it are
                // ignored.
                val num = Regex("""/ep-(\d+)""").find(href)?.groupValues?.get(1)?.toIntOrNull() ?: return@forEach
                out.add(JSONObject().put("number", num))
            }
        // Only the first item for each episode number is kept.
        return out.distinctBy { it.optInt("number") }
    }

    private suspend fun scrapeEpisodeWatch(seriesSlug: String, epSlug: String, audio: String): JSONArray {
        val watchUrl = "$BASE/watch/$seriesSlug/$epSlug"
        val html = AnivexaHttp.getText(watchUrl, mapOf("Referer" to "$BASE/watch/$seriesSlug")) ?: return JSONArray()
        val grouped = mutableMapOf<String, MutableList<String>>(
            "sub" to mutableListOf(), "dub" to mutableListOf()
        )
        // Each server section runs until the next server grid or the end of the page. A data-id
        // containing "dub" marks dub; every other section counts as sub.
        Regex("""<div\b[^>]*class=["'][^"']*nv-server-grid[^"']*["'][^>]*data-id=["']([^"']+)["'][^>]*>([\s\S]*?)(?=<div\b[^>]*class=["'][^"']*nv-server-grid|$)""", RegexOption.IGNORE_CASE)
            .findAll(html).forEach { section ->
                val category = if (section.groupValues[1].lowercase().contains("dub")) "dub" else "sub"
                Regex("""data-video=["']([^"']+)["']""", RegexOption.IGNORE_CASE).findAll(section.groupValues[2]).forEach {
                    grouped.getOrPut(category) { mutableListOf() }.add(ProviderUtils.decodeEntities(it.groupValues[1]))
                }
            }
        val streams = JSONArray()
        // An audio value other than sub or dub finds no embeds and returns an empty array.
        val embeds = grouped[audio] ?: emptyList<String>()
        embeds.forEachIndexed { index, embedUrl ->
            val hls = extractHls(embedUrl)
            streams.put(JSONObject().apply {
                put("url", hls ?: embedUrl)
                put("type", if (hls != null) "hls" else "embed")
                put("embed", embedUrl)
                put("audio", audio)
                put("server", "AniNeko")
                // Earlier servers rank higher. Three embeds get priorities 3, 2 and 1.
                put("priority", embeds.size - index)
                put("referer", runCatching { URI(embedUrl).scheme + "://" + URI(embedUrl).host + "/" }.getOrDefault("$BASE/"))
                // Only the first stream is marked active.
                put("isActive", index == 0)
            })
        }
        return streams
    }

    private fun extractHls(embedUrl: String): String? {
        val html = AnivexaHttp.getText(embedUrl, mapOf("Referer" to "$BASE/")) ?: return null
        // The patterns run from most to least specific, and the first match wins. The last pattern
        // accepts any quoted m3u8 URL.
        val patterns = listOf(
            Regex("""const\s+src\s*=\s*["'](https?://[^"']+\.m3u8[^"']*)["']""", RegexOption.IGNORE_CASE),
            Regex("""file\s*:\s*["'](https?://[^"']+\.m3u8[^"']*)["']""", RegexOption.IGNORE_CASE),
            Regex("""["'](https?://[^"']+/master\.m3u8[^"']*)["']""", RegexOption.IGNORE_CASE),
            Regex("""["'](https?://[^"']+\.m3u8[^"']*)["']""", RegexOption.IGNORE_CASE),
        )
        for (p in patterns) {
            p.find(html)?.let { return ProviderUtils.decodeEntities(it.groupValues[1]) }
        }
        return null
    }
}
