/*
 * Looks up titles on the Cinemeta service and turns its JSON into backdrop and poster URLs, TMDB
 * ids and per-episode metadata. Every lookup starts from cleanTitle, then searchBest scores the
 * search results with matchScore and keeps the best hit only if it scores 28 or more. The public
 * resolvers retry across the cleaned and normalized query and both content types, logging and
 * swallowing each failure. Series data flows from loadSeriesEpisodeMap into a (season, episode)
 * map, which enrichSeasons overlays onto existing seasons or seasonsFromEpisodeMap turns into new
 * ones. All HTTP goes through get, which blocks and throws on non-2xx responses, so the suspend
 * functions run it on Dispatchers.IO.
 */
package tv.lumen.browse.data.cinemeta

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import tv.lumen.browse.core.IPv4FirstDns
import tv.lumen.browse.data.EpisodeItem
import tv.lumen.browse.data.SeasonItem
import tv.lumen.browse.data.SubjectTypeMovie
import tv.lumen.browse.data.SubjectTypeTv
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

private val SeasonRange = Regex("")
/**
 * Case-insensitive and anchored at the end, so only a trailing "Season 3" is removed and a
 * "Season" in mid-title stays.
 */
private val SeasonWord = Regex("""(?i)\s*Season\s*\d+\s*$""")
private val BracketTag = Regex("")
private val MultiSpace = Regex("")

/**
 * Runs the strip pass four times because each pass can expose a new trailing suffix: "Show Season
 * 2 Season 1" loses " Season 1" in the first pass and " Season 2" in the second. Callers treat a
 * blank result as nothing to look up.
 */
fun cleanTitle(raw: String): String {
    var s = raw.trim()
    repeat(4) {
        s = s.replace(SeasonRange, "")
            .replace(SeasonWord, "")
            .replace(BracketTag, "")
            .trim()
    }
    return s.replace(MultiSpace, " ").trim()
}

/**
 * Tiers are tried from strongest to weakest on the normalized strings: equal gives 100, either
 * being a prefix of the other gives 85, and either containing the other gives 70. Otherwise a
 * share of 55 comes from word overlap. A matching year adds 15, so an exact name from the right
 * year scores 115.
 */
internal fun matchScore(query: String, year: String, name: String, releaseInfo: String): Int {
    val q = normalizeForMatch(query)
    val n = normalizeForMatch(name)
    // A blank string on either side scores 0, which is under searchBest's cutoff of 28.
    if (q.isBlank() || n.isBlank()) return 0
    var score = when {
        n == q -> 100
        n.startsWith(q) || q.startsWith(n) -> 85
        n.contains(q) || q.contains(n) -> 70
        else -> {
            val qWords = q.split(*charArrayOf()).filter { it.length > 1 }.toSet()
            val nWords = n.split(*charArrayOf()).filter { it.length > 1 }.toSet()
            if (qWords.isEmpty() || nWords.isEmpty()) 0
            else {
                val overlap = qWords.intersect(nWords).size.toFloat()
                val base = qWords.size.coerceAtMost(nWords.size).toFloat()
                ((overlap / base) * 55f).toInt()
            }
        }
    }
    // contains is a plain substring test, so the year "2019" also matches a range such as
    // "2015-2019".
    if (year.isNotBlank() && releaseInfo.contains(year)) score += 15
    return score
}

/**
 * Lowercases before the replacements, so matchScore comparisons ignore case.
 */
fun normalizeForMatch(raw: String): String =
    raw.lowercase()
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .trim()


private fun preferLargeBackground(url: String): String =
    CinemetaClient.preferLargeBackground(url)

/**
 * Metadata is resolved through Stremio Cinemeta.
 *
 *   search  → catalog/<movie|series>/top/search=<query>.json
 *   meta    → meta/<type>/<imdb>.json   (episode titles + descriptions + thumbs)
 */
class CinemetaClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .followRedirects(true)
        .build(),
) {

    /** Cinemeta meta object (not a search row). */
    data class EpisodeMeta(
        val season: Int,
        val episode: Int,
        val title: String,
        val synopsis: String,
        val stillUrl: String,
        val durationLabel: String,
        /** Air / release time in epoch millis, when Cinemeta provides it. */
        val releasedAtMs: Long?,
    ) {
        /**
         * An undated episode counts as unreleased here, unlike in seasonsFromEpisodeMap, which
         * keeps undated episodes.
         */
        fun isReleased(nowMs: Long = System.currentTimeMillis()): Boolean =
            releasedAtMs != null && releasedAtMs <= nowMs
    }

    /** Focused hero art, upgraded to the **large** variant. */
    suspend fun resolveBackdrop(title: String, year: String, subjectType: Int): String? =
        withContext(Dispatchers.IO) {
            val query = cleanTitle(title)
            if (query.isBlank()) return@withContext null
            // The subject type only sets which catalog is searched first; the other type is still
            // tried as a fallback, and unknown types search movies first.
            val types = when (subjectType) {
                SubjectTypeMovie -> listOf("movie", "series")
                SubjectTypeTv -> listOf("series", "movie")
                else -> listOf("movie", "series")
            }
            // linkedSetOf drops the normalized form when it equals the cleaned query. At most four
            // searches run: cleaned then normalized, each with the preferred type then the other.
            val queries = linkedSetOf(query, normalizeForMatch(query)).filter { it.isNotBlank() }
            for (q in queries) for (type in types) {
                // A failed search is logged and treated as a miss, so the next query and type pair
                // is still tried.
                val hit = try {
                    searchBest(q, year, type)
                } catch (t: Throwable) {
                    Log.e(TAG, "backdrop search failed type=$type query='$q'", t)
                    null
                }
                if (hit != null) {
                    // A blank Cinemeta background falls back to the metahub large URL, which
                    // exists only for ids starting with "tt". Otherwise the result stays blank and
                    // the loop moves on.
                    val bg = hit.background.ifBlank { metahubBackground(hit.id) }
                    // Rewrites a medium background path to large; metahub URLs already point at
                    // the large variant and pass through unchanged.
                    val large = preferLargeBackground(bg)
                    if (large.isNotBlank()) {
                        Log.i(TAG, "hero backdrop type=$type id=${hit.id} for '$q'")
                        return@withContext large
                    }
                }
            }
            Log.w(TAG, "no backdrop for '$query'")
            null
        }

    /** Poster URL from Cinemeta, falling back to metahub. */
    suspend fun resolvePoster(title: String, year: String, subjectType: Int): String? =
        withContext(Dispatchers.IO) {
            val query = cleanTitle(title)
            if (query.isBlank()) return@withContext null
            val types = when (subjectType) {
                SubjectTypeMovie -> listOf("movie", "series")
                SubjectTypeTv -> listOf("series", "movie")
                else -> listOf("movie", "series")
            }
            val queries = linkedSetOf(query, normalizeForMatch(query)).filter { it.isNotBlank() }
            for (q in queries) for (type in types) {
                val hit = try {
                    searchBest(q, year, type)
                } catch (t: Throwable) {
                    Log.e(TAG, "poster search failed type=$type query='$q'", t)
                    null
                }
                if (hit != null) {
                    // Uses the same search order as resolveBackdrop. A blank poster falls back to
                    // the metahub medium poster, again only for "tt" ids.
                    val poster = hit.poster.ifBlank { metahubPoster(hit.id) }
                    if (poster.isNotBlank()) {
                        Log.i(TAG, "poster type=$type id=${hit.id} for '$q'")
                        return@withContext poster
                    }
                }
            }
            Log.w(TAG, "no poster for '$query'")
            null
        }

    /** Overlays Cinemeta episode titles/plots/stills onto the given seasons. */
    suspend fun enrichSeasons(
        title: String,
        year: String,
        seasons: List<SeasonItem>,
        /** Already-loaded episode map; skips the Cinemeta fetch when given. */
        preloaded: Map<Pair<Int, Int>, EpisodeMeta>? = null,
    ): List<SeasonItem> =
        withContext(Dispatchers.IO) {
            // Empty input comes back as is, without any network call.
            if (seasons.isEmpty()) return@withContext seasons
            // A supplied map is used even if it is empty. Without one, a failed or empty lookup
            // returns the seasons unchanged.
            val bySlot = preloaded ?: loadSeriesEpisodeMap(title, year) ?: return@withContext seasons
            applyEpisodeOverlays(seasons, bySlot)
        }

    private fun applyEpisodeOverlays(
        seasons: List<SeasonItem>,
        bySlot: Map<Pair<Int, Int>, EpisodeMeta>,
    ): List<SeasonItem> {
        var applied = 0
        val updated = seasons.map { season ->
            season.copy(
                episodes = season.episodes.map { ep ->
                    val meta = bySlot[season.number to ep.number]
                    // An episode with no matching (season, episode) slot is kept untouched.
                    if (meta == null) {
                        ep
                    } else {
                        // Blank overlay fields keep the existing value. Maps built by
                        // loadEpisodeMap always carry a blank durationLabel, so the existing
                        // duration survives them.
                        applied++
                        ep.copy(
                            title = meta.title.ifBlank { ep.title },
                            synopsis = meta.synopsis.ifBlank { ep.synopsis },
                            stillUrl = meta.stillUrl.ifBlank { ep.stillUrl },
                            durationLabel = meta.durationLabel.ifBlank { ep.durationLabel },
                        )
                    }
                },
            )
        }
        Log.i(TAG, "applied $applied episode overlays")
        return updated
    }

    /** Search + full episode map for a series. */
    suspend fun loadSeriesEpisodeMap(title: String, year: String): Map<Pair<Int, Int>, EpisodeMeta>? =
        withContext(Dispatchers.IO) {
            val query = cleanTitle(title)
            if (query.isBlank()) {
                Log.w(TAG, "blank query from title='$title'")
                return@withContext null
            }
            Log.i(TAG, "series map title='$title' → query='$query' year='$year'")
            // Only the series catalog is searched. Search and meta failures both end in null, so
            // enrichSeasons returns its seasons untouched.
            val id = try {
                searchBest(query, year, "series")?.id
            } catch (t: Throwable) {
                Log.e(TAG, "resolve failed for '$query'", t)
                return@withContext null
            }
            if (id == null) {
                Log.w(TAG, "no series match for query='$query'")
                return@withContext null
            }
            Log.i(TAG, "matched imdbId=$id")
            try {
                loadEpisodeMap(id)
            } catch (t: Throwable) {
                Log.e(TAG, "meta failed for $id", t)
                null
            }
        }

    /** Resolve the TMDB id through Cinemeta search + meta. */
    suspend fun resolveTmdbId(title: String, year: String, subjectType: Int): Int? =
        withContext(Dispatchers.IO) {
            val query = cleanTitle(title)
            if (query.isBlank()) return@withContext null
            val types = when (subjectType) {
                SubjectTypeMovie -> listOf("movie", "series")
                SubjectTypeTv -> listOf("series", "movie")
                else -> listOf("movie", "series")
            }
            val queries = linkedSetOf(query, normalizeForMatch(query)).filter { it.isNotBlank() }
            for (q in queries) for (type in types) {
                val hit = try {
                    searchBest(q, year, type)
                } catch (t: Throwable) {
                    Log.e(TAG, "tmdb search failed type=$type query='$q'", t)
                    null
                }
                if (hit == null) continue
                // A missing hit, or a meta with no TMDB id, moves on to the next query and type
                // pair instead of stopping the search.
                val tmdb = try {
                    loadTmdbId(type, hit.id)
                } catch (t: Throwable) {
                    Log.e(TAG, "tmdb meta failed type=$type id=${hit.id}", t)
                    null
                }
                if (tmdb != null) {
                    Log.i(TAG, "tmdb=$tmdb type=$type id=${hit.id} for '$q'")
                    return@withContext tmdb
                }
            }
            Log.w(TAG, "no tmdb for '$query'")
            null
        }

    /** Cinemeta series map → sorted seasons of aired (or undated) episodes. */
    fun seasonsFromEpisodeMap(
        map: Map<Pair<Int, Int>, EpisodeMeta>,
        subjectId: String,
    ): List<SeasonItem> {
        if (map.isEmpty()) return emptyList()
        // now is read once, so every episode is compared to the same instant. Season 0 and episode
        // 0 entries are dropped, future-dated episodes are hidden and undated ones are kept.
        val now = System.currentTimeMillis()
        val bySeason = map.values
            .asSequence()
            .filter { it.season > 0 && it.episode > 0 }
            .filter { meta -> meta.releasedAtMs == null || meta.releasedAtMs <= now }
            .groupBy { it.season }
        if (bySeason.isEmpty()) return emptyList()
        // Seasons and episodes come out in ascending order; with subjectId "x", season 2 episode 5
        // gets the id "x-s2e5".
        return bySeason
            .entries
            .sortedBy { it.key }
            .map { (seasonNumber, eps) ->
                SeasonItem(
                    number = seasonNumber,
                    episodes = eps.sortedBy { it.episode }.map { meta ->
                        EpisodeItem(
                            id = "$subjectId-s${meta.season}e${meta.episode}",
                            season = meta.season,
                            number = meta.episode,
                            title = meta.title,
                            synopsis = meta.synopsis,
                            stillUrl = meta.stillUrl,
                            durationLabel = meta.durationLabel,
                        )
                    },
                )
            }
    }

    // ── Cinemeta calls ───────────────────────────────────────────────────────

    private data class SearchHit(val id: String, val background: String, val poster: String = "")

    private fun searchBest(query: String, year: String, type: String): SearchHit? {
        val enc = URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
        /**
         * URLEncoder turns spaces into "+", which is swapped for %20 because the query sits in a
         * URL path; "the office" becomes "the%20office". A literal "+" is already encoded as %2B,
         * so it is unaffected.
         */
        val root = get("$BASE/catalog/$type/top/search=${enc.replace("+", "%20")}.json")
        val metas = root.optJSONArray("metas") ?: return null
        var best: Pair<SearchHit, Int>? = null
        for (i in 0 until metas.length()) {
            val m = metas.optJSONObject(i) ?: continue
            // Skips rows whose type differs from the requested catalog, and rows lacking a name or
            // an id after the imdb_id fallback.
            if (m.optString("type") != type) continue
            val id = m.optString("id").ifBlank { m.optString("imdb_id") }
            val name = m.optString("name")
            if (id.isBlank() || name.isBlank()) continue
            val score = matchScore(query, year, name, m.optString("releaseInfo"))
            val bg = m.optString("background").trim()
            val poster = m.optString("poster").trim()
            // The strict comparison keeps the earliest row when scores are equal.
            if (best == null || score > best.second) {
                best = SearchHit(id, bg, poster) to score
            }
        }
        Log.i(TAG, "search type=$type '$query' best=${best?.first?.id} score=${best?.second}")
        // Hits scoring below 28 are treated as no match.
        return best?.takeIf { it.second >= 28 }?.first
    }

    private fun loadBackground(type: String, imdbId: String): String {
        val meta = get("$BASE/meta/$type/$imdbId.json").optJSONObject("meta")
        return meta?.optString("background").orEmpty().trim()
    }

    // Tries moviedb_id as a number, then as a string, then tmdb_id as a string and last tmdbId as
    // a number. Zero or negative values count as absent.
    private fun loadTmdbId(type: String, imdbId: String): Int? {
        if (imdbId.isBlank()) return null
        val meta = get("$BASE/meta/$type/$imdbId.json").optJSONObject("meta") ?: return null
        meta.optInt("moviedb_id", 0).takeIf { it > 0 }?.let { return it }
        meta.optString("moviedb_id").trim().toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        // A tmdb_id that parses to zero or less is not null, so tmdbId is never tried and the
        // method returns null.
        val tmdb = meta.optString("tmdb_id").trim().toIntOrNull()
            ?: meta.optInt("tmdbId", 0).takeIf { it > 0 }
        return tmdb?.takeIf { it > 0 }
    }

    // A non-"tt" id gives an empty string, which resolveBackdrop treats as no backdrop.
    internal fun metahubBackground(imdbId: String): String {
        if (!imdbId.startsWith("tt")) return ""
        return "https://images.metahub.space/background/large/$imdbId/img"
    }

    internal fun metahubPoster(imdbId: String): String = Companion.metahubPoster(imdbId)

    private fun loadEpisodeMap(imdbId: String): Map<Pair<Int, Int>, EpisodeMeta>? {
        val meta = get("$BASE/meta/series/$imdbId.json").optJSONObject("meta") ?: return null
        val videos = meta.optJSONArray("videos") ?: return null
        val slots = HashMap<Pair<Int, Int>, EpisodeMeta>(videos.length())
        for (i in 0 until videos.length()) {
            val v = videos.optJSONObject(i) ?: continue
            val season = v.optInt("season", 0)
            // The episode number falls back to a "number" field. Rows without a positive season
            // and episode are skipped.
            val episode = v.optInt("episode", v.optInt("number", 0))
            if (season <= 0 || episode <= 0) continue
            val name = v.optString("name").trim().ifBlank { v.optString("title").trim() }
            val overview = v.optString("overview").trim().ifBlank { v.optString("description").trim() }
            val thumb = v.optString("thumbnail").trim()
            // The release time is taken from released, then firstAired, then aired. A missing or
            // unparseable value leaves releasedAtMs null, and seasonsFromEpisodeMap then shows the
            // episode as aired.
            val releasedRaw = v.optString("released").trim()
                .ifBlank { v.optString("firstAired").trim() }
                .ifBlank { v.optString("aired").trim() }
            // The title falls back from name to title to "Episode N", e.g. "Episode 3". A repeated
            // (season, episode) pair overwrites the earlier row.
            slots[season to episode] = EpisodeMeta(
                season = season,
                episode = episode,
                title = name.ifBlank { "Episode $episode" },
                synopsis = overview,
                stillUrl = thumb,
                durationLabel = "",
                releasedAtMs = parseReleasedMs(releasedRaw),
            )
        }
        Log.i(TAG, "loaded ${slots.size} episode slots for $imdbId")
        // An empty map becomes null, so callers handle "no episodes" the same way as a failed
        // lookup.
        return slots.ifEmpty { null }
    }

    private fun get(url: String): JSONObject {
        Log.i(TAG, "GET $url")
        // execute blocks the calling thread, which is why every public caller wraps its work in
        // withContext(Dispatchers.IO).
        val resp = http.newCall(
            Request.Builder()
                .url(url)
                .header("User-Agent", "LumenTV/1.0")
                .header("Accept", "application/json")
                .get()
                .build(),
        ).execute()
        // use closes the response on every path, including the error path.
        resp.use {
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                Log.e(TAG, "HTTP ${it.code} for $url body=${body.take(160)}")
                // A non-2xx status throws IllegalStateException; each caller catches Throwable and
                // treats it as a miss.
                error("Cinemeta ${it.code}")
            }
            // A blank body parses as an empty object, so optJSONArray and optJSONObject return
            // null instead of throwing. A body that is not JSON still throws JSONException.
            return JSONObject(body.ifBlank { "{}" })
        }
    }

    companion object {
        private const val TAG = "LumenCinemeta"
        const val BASE = "https://v3-cinemeta.strem.io"

        /** Hero/focus backdrop — upscale Cinemeta medium to large variant. */
        fun preferLargeBackground(url: String): String {
            // A URL without "/background/medium/" comes back unchanged.
            if (url.isBlank()) return url
            return url.replace("/background/medium/", "/background/large/")
        }

        fun metahubPoster(imdbId: String): String {
            if (!imdbId.startsWith("tt")) return ""
            return "https://images.metahub.space/poster/medium/$imdbId/img"
        }

        /**
         * Returns the first "/tt<digits>/" path segment, e.g. "tt123" from
         * ".../poster/medium/tt123/img", or null if there is none.
         */
        fun imdbFromMetahubUrl(url: String): String? =
            Regex("/(tt\\d+)/").find(url)?.groupValues?.getOrNull(1)

        /** ISO air / release time from Cinemeta episode rows. */
        fun parseReleasedMs(raw: String): Long? {
            if (raw.isBlank()) return null
            val trimmed = raw.trim()
            val datePart = trimmed.take(10)
            // A value starting with yyyy-MM-dd is read as UTC midnight of that date, dropping any
            // time of day. "2021-03-05T20:00:00Z" gives the same instant as "2021-03-05".
            if (datePart.length == 10 && datePart[4] == '-' && datePart[7] == '-') {
                runCatching {
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.parse(datePart)?.time
                }.getOrNull()?.let { return it }
            }
            // Reached only when the first ten characters are not a parseable date. It strips
            // fractional seconds, "Z" and a trailing ±hh:mm offset, then reads the first 19
            // characters as UTC, so an offset is ignored rather than applied. Any parse failure
            // returns null.
            return runCatching {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(
                    trimmed.replace(Regex("\\.\\d+"), "").replace("Z", "").replace(Regex("[+-]\\d{2}:\\d{2}$"), "").take(19),
                )?.time
            }.getOrNull()
        }
    }
}
