/*
 * Fetches home listings, search results and title details from a remote JSON API over OkHttp, and
 * turns the raw JSON into the app's catalog, cast, playback and season models. Requests go through
 * request or getPlayJson. Both attach browser-style headers plus a bearer token, and after each
 * response captureToken stores any new token, so later calls reuse the session. The token is
 * shared state guarded by a mutex. toCatalogItem is the common mapper behind the subject, search
 * and banner lists, and cleanMeta, cleanGenres and cleanSynopsis strip links and download text
 * from its fields. pickHomeRows and withoutSpotlightDupes then trim and deduplicate rows for
 * display.
 */
package tv.lumen.browse.data.moviebox

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.data.Caption
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.HomeCatalog
import tv.lumen.browse.data.PlaybackSource
import tv.lumen.browse.data.BrowsePage
import tv.lumen.browse.data.CastMember
import tv.lumen.browse.data.CatalogQuality
import tv.lumen.browse.data.ContentPrefs
import tv.lumen.browse.data.EpisodeItem
import tv.lumen.browse.data.SeasonItem
import tv.lumen.browse.data.playable.SeasonCandidate
import tv.lumen.browse.data.textLooksAdult

/**
 * Talks to MovieBox's H5 API and turns its responses into the app's
 * normalized data models. A session token handed out by the API (via the
 * `x-user` header or a `token` cookie) is remembered and sent back as a
 * bearer token.
 */
class MovieBoxClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .build(),
) {
    /**
     * The mutex orders reads and writes of token, which is also volatile. An empty token means no
     * session is known yet, so no Authorization header is sent.
     */
    private val tokenLock = Mutex()
    @Volatile private var token: String = ""

    // ---------------- home catalog ----------------

    suspend fun homeCatalog(): HomeCatalog = withContext(Dispatchers.IO) {
        // A non-2xx response makes request throw, so a home failure reaches the caller instead of
        // becoming an empty catalog as in searchPage.
        val root = get("$API_BASE/home?host=movieboxhd.net")
        // A missing data object or operatingList falls back to an empty array, so the loop runs
        // zero times and an empty catalog results.
        val data = root.optJSONObject("data") ?: JSONObject()
        val operatingList = data.optJSONArray("operatingList") ?: JSONArray()
        val bannerItems = mutableListOf<CatalogItem>()
        val rows = mutableListOf<CatalogRow>()

        for (index in 0 until operatingList.length()) {
            val section = operatingList.optJSONObject(index) ?: continue
            // Sections whose type is not listed below are skipped silently.
            when (section.optString("type")) {
                "BANNER" -> {
                    val banner = section.optJSONObject("banner")
                    val items = banner?.optJSONArray("items") ?: JSONArray()
                    for (bannerIndex in 0 until items.length()) {
                        val raw = items.optJSONObject(bannerIndex) ?: continue
                        val title = raw.optString("title")
                        // Banner entries with a blank title, or a title containing "Communities"
                        // in any case, are dropped before mapping.
                        if (title.isBlank() || title.contains("Communities", ignoreCase = true)) continue
                        // Only subject types 0, 1 and 2 survive. toBannerItem itself returns null
                        // when the subject has no title or name.
                        raw.toBannerItem()?.takeIf { it.subjectType in setOf(0, 1, 2) }?.let { bannerItems += it }
                    }
                }
                "APPOINTMENT_LIST", "SUBJECTS_MOVIE", "SUBJECTS_ANIMATION", "SUBJECTS_TV", "CUSTOM" -> {
                    val subjects = section.optJSONArray("subjects") ?: JSONArray()
                    // Each continue in this branch moves to the next section of the outer loop.
                    if (subjects.length() == 0) continue
                    val title = section.optString("title").ifBlank { "Featured" }
                    // Sections titled with a leading "Banner" are skipped even when they carry
                    // subjects.
                    if (title.startsWith("Banner", ignoreCase = true)) continue
                    val items = subjects.toSubjectItems()
                    if (items.isEmpty()) continue
                    // The row id falls back to the title when opId is blank, so two such sections
                    // with the same title end up with the same id.
                    rows += CatalogRow(section.optString("opId").ifBlank { title }, title, items)
                }
            }
        }

        // Spotlight is the first 8 banner items. When no banner survives, it is the first 8 items
        // of the first row, or empty without rows. For example, 0 banners and a 12-item first row
        // give those 12's first 8.
        HomeCatalog(
            spotlight = bannerItems.take(8).ifEmpty { rows.firstOrNull()?.items?.take(8).orEmpty() },
            sections = rows,
        )
    }

    /**
     * Plain keyword search; any request failure yields an empty list.
     */
    internal suspend fun searchPage(keyword: String, page: Int, perPage: Int): List<CatalogItem> {
        // The keyword and paging values are sent as a JSON POST body.
        val body = JSONObject()
            .put("keyword", keyword)
            .put("page", page)
            .put("perPage", perPage)
            .toString()
            .toRequestBody(JSON_MEDIA)
        // Any failure yields an empty list.
        val root = runCatching {
            request(
                Request.Builder()
                    .url("$API_BASE/subject/search")
                    .post(body)
                    .build(),
            )
        }.getOrNull() ?: return emptyList()
        val data = root.optJSONObject("data") ?: return emptyList()
        // Results are read from items, then from list, and otherwise treated as none.
        val items = data.optJSONArray("items") ?: data.optJSONArray("list") ?: JSONArray()
        // toSearchItems keeps subject type 0 as well, which toSubjectItems drops.
        return items.toSearchItems()
    }

    /**
     * Runs on the IO dispatcher and returns only the item from detailBundle's result.
     */
    suspend fun detail(item: CatalogItem): CatalogItem = withContext(Dispatchers.IO) {
        detailBundle(item).item
    }

    // ---------------- internals ----------------

    /**
     * Fetches a play endpoint with the title's page as referer. Returns the
     * `data` object, or null when the response is not successful.
     */
    internal suspend fun getPlayJson(url: String, slug: String, client: OkHttpClient = http): JSONObject? {
        // The token is read once under the lock, so a concurrent captureToken cannot change it
        // mid-build.
        val current = tokenLock.withLock { token }
        // Unlike baseHeaders, the Referer is the title's page built from slug, X-Vip-Restrict is
        // added and no Content-Type is set.
        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Referer", "$SITE_BASE/movies/$slug")
            .header("Origin", SITE_BASE)
            .header("X-Client-Info", "{\"timezone\":\"Australia/Sydney\"}")
            .header("X-Request-Lang", "en")
            .header("Accept", "application/json")
            .header("X-Vip-Restrict", "0")
        // The Authorization header is added only when a token has been captured.
        if (current.isNotBlank()) {
            builder.header("Authorization", "Bearer $current")
        }

        // execute blocks the calling thread, and this method does not switch dispatcher itself.
        // The use block closes the response.
        client.newCall(builder.build()).execute().use { response ->
            captureToken(response.header("x-user"), response.header("set-cookie"))
            // Failure returns null here rather than throwing as request does. An empty body parses
            // as {} and also yields null data.
            if (!response.isSuccessful) return null
            val body = response.body?.string().orEmpty()
            return JSONObject(body.ifBlank { "{}" }).optJSONObject("data")
        }
    }

    /**
     * A plain GET routed through request, so it gets the same headers, token handling and error
     * behaviour.
     */
    internal suspend fun get(url: String): JSONObject = request(
        Request.Builder()
            .url(url)
            .get()
            .build(),
    )

    /**
     * The headers call replaces every header of seed with baseHeaders, while the URL, method and
     * body are kept.
     */
    internal suspend fun request(seed: Request): JSONObject {
        val request = seed.newBuilder()
            .headers(baseHeaders())
            .build()

        http.newCall(request).execute().use { response ->
            captureToken(response.header("x-user"), response.header("set-cookie"))
            // The body is read before the status check. The exception below carries only the
            // status code, not this text.
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw IllegalStateException("MovieBox ${response.code}")
            }
            // A blank body becomes an empty object. A body that is not JSON makes the JSONObject
            // constructor throw.
            return JSONObject(body.ifBlank { "{}" })
        }
    }

    /**
     * These are the default headers for request. Content-Type is always set, even on GETs.
     */
    private suspend fun baseHeaders(): Headers {
        val current = tokenLock.withLock { token }
        val builder = Headers.Builder()
            .add("User-Agent", USER_AGENT)
            .add("Referer", "$SITE_BASE/")
            .add("Origin", SITE_BASE)
            .add("X-Client-Info", "{\"timezone\":\"Australia/Sydney\"}")
            .add("X-Request-Lang", "en")
            .add("Accept", "application/json")
            .add("Content-Type", "application/json")

        current.takeIf { it.isNotBlank() }?.let { builder.add("Authorization", "Bearer $it") }
        return builder.build()
    }

    /**
     * The x-user header is parsed as JSON for a token field, and a parse failure is ignored. A
     * header token wins over the cookie: x-user {"token":"a"} with cookie token=b stores a.
     */
    private suspend fun captureToken(xUser: String?, cookie: String?) {
        val tokenFromHeader = xUser
            ?.let { runCatching { JSONObject(it).optString("token") }.getOrNull() }
        val tokenFromCookie = cookie?.let { COOKIE_TOKEN.find(it)?.groupValues?.getOrNull(1) }

        val next = tokenFromHeader.orEmpty().ifBlank { tokenFromCookie.orEmpty() }
        // With nothing found, the stored token is kept, so a captured token is never cleared here.
        if (next.isBlank()) return

        tokenLock.withLock { token = next }
    }

    companion object {
        private const val API_BASE = "https://h5-api.aoneroom.com/wefeed-h5api-bff"
        private const val SITE_BASE = "https://movieboxhd.net"
        private const val TAG = "LumenMovieBox"
        private const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36"

        internal val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        /**
         * Captures the value of a token cookie that starts the string or follows a semicolon, up
         * to the next semicolon.
         */
        private val COOKIE_TOKEN = Regex("(?:^|;)\\s*token=([^;]+)")

        // Short timeouts, separate from the fetch client's 10s connect / 12s read.
        internal val probeHttp = OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}

/** Number of initial hero circles. */
const val HERO_CIRCLE_COUNT = 8

/**
 * Entries without a name are dropped. A blank staffId gives an id such as cast-3-Name, and
 * distinctBy keeps the first of any duplicate ids.
 */
internal fun JSONArray?.toCastMembers(): List<CastMember> {
    if (this == null || length() == 0) return emptyList()
    return (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val name = obj.optString("name").trim()
        if (name.isBlank()) return@mapNotNull null
        CastMember(
            id = obj.optString("staffId").ifBlank { "cast-$index-$name" },
            name = name,
            role = obj.optString("character").trim(),
            photoUrl = obj.optString("avatarUrl").trim(),
            0xFF2A2A2AL
        )
    }.distinctBy { it.id }
}

/**
 * Entries without a url are skipped. forceFormat overrides the JSON format, which otherwise
 * defaults to MP4.
 */
internal fun JSONArray?.toPlaybackSources(forceFormat: String? = null): List<PlaybackSource> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val url = obj.optString("url").trim().takeIf(String::isNotBlank) ?: return@mapNotNull null
        // height is the largest numeric entry of the comma list, so "360,720,1080" gives 1080, and
        // no numbers give 0.
        PlaybackSource(
            url = url,
            format = forceFormat ?: obj.optString("format").ifBlank { "MP4" },
            height = obj.optString("resolutions")
                .split(',')
                .mapNotNull { it.trim().toIntOrNull() }
                .maxOrNull() ?: 0,
            codec = obj.optString("codecName"),
            durationSeconds = obj.optInt("duration", 0),
            streamId = obj.optString("id"),
            provider = "moviebox",
            headers = buildMap {
                // The signing header is emitted only when both key and cookie are non-blank,
                // otherwise the map stays empty.
                val key = obj.optString("signHeaderKey").trim()
                val cookie = obj.optString("signCookie").trim()
                if (key.isNotBlank() && cookie.isNotBlank()) put(key, cookie)
            }
        )
    }
}

/**
 * Seasons with se or maxEp of zero or less are dropped, and maxEpisode is capped at 40. For
 * example, maxEp 52 becomes 40, and allEp "3,1,3,x" becomes [1, 3]. Results are sorted by season
 * number.
 */
internal fun JSONArray?.toSeasonCandidates(): List<SeasonCandidate> {
    if (this == null || length() == 0) return emptyList()
    return (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val number = obj.optInt("se", 0)
        val maxEpisode = obj.optInt("maxEp", 0)
        if (number <= 0 || maxEpisode <= 0) return@mapNotNull null
        val knownEpisodes = obj.optString("allEp")
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it > 0 }
            .distinct()
            .sorted()
        SeasonCandidate(
            number = number,
            maxEpisode = maxEpisode.coerceAtMost(40),
            allEpSlots = knownEpisodes
        )
    }.sortedBy { it.number }
}

/**
 * Builds one season per valid se whose episodes have ids like subjectId-sNeM. Subject 9, season 2,
 * episode 5 gives "9-s2e5". Seasons without episode numbers are dropped.
 */
private fun JSONArray?.toSeasonItems(subjectId: String): List<SeasonItem> {
    if (this == null || length() == 0) return emptyList()
    return (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val number = obj.optInt("se", 0)
        if (number <= 0) return@mapNotNull null
        val episodeNumbers = obj.parseEpisodeNumbers()
        if (episodeNumbers.isEmpty()) return@mapNotNull null
        SeasonItem(
            number = number,
            episodes = episodeNumbers.map { episodeNumber ->
                EpisodeItem(
                    id = "$subjectId-s${number}e$episodeNumber",
                    season = number,
                    number = episodeNumber,
                    title = "Episode $episodeNumber",
                    "",
                    "",
                    ""
                )
            }
        )
    }.sortedBy { it.number }
}

/**
 * Prefers the explicit allEp list, deduplicated, sorted and cut to 80 entries. Otherwise it counts
 * 1..maxEp capped at 80, so maxEp 120 gives 1..80 and maxEp 0 gives none.
 */
private fun JSONObject.parseEpisodeNumbers(): List<Int> {
    val listedEpisodes = optString("allEp")
        .split(',')
        .mapNotNull { it.trim().toIntOrNull() }
        .filter { it > 0 }
        .distinct()
        .sorted()
    if (listedEpisodes.isNotEmpty()) return listedEpisodes.take(80)

    val count = optInt("maxEp", 0)
    return if (count <= 0) emptyList() else (1..count.coerceAtMost(80)).toList()
}

/**
 * An entry may wrap its data under "subject" or be the subject itself. Adult-looking entries are
 * dropped unless the preference allows them, and only types 1 and 2 are kept.
 */
internal fun JSONArray.toSubjectItems(): List<CatalogItem> = (0 until length()).mapNotNull { index ->
    val item = optJSONObject(index) ?: return@mapNotNull null
    val subject = item.optJSONObject("subject") ?: item
    if (!ContentPrefs.showAdultContent() && subject.looksAdultFromMovieBox()) return@mapNotNull null
    subject.toCatalogItem()?.takeIf { it.subjectType == 1 || it.subjectType == 2 }
}

/**
 * Same as toSubjectItems, except type 0 results are also kept.
 */
internal fun JSONArray.toSearchItems(): List<CatalogItem> = (0 until length()).mapNotNull { index ->
    val item = optJSONObject(index) ?: return@mapNotNull null
    val subject = item.optJSONObject("subject") ?: item
    if (!ContentPrefs.showAdultContent() && subject.looksAdultFromMovieBox()) return@mapNotNull null
    subject.toCatalogItem()?.takeIf { it.subjectType == 0 || it.subjectType == 1 || it.subjectType == 2 }
}

/**
 * The backdrop comes from the entry's own image url, then from the subject's stills, and
 * toCatalogItem falls back further when both are blank.
 */
internal fun JSONObject.toBannerItem(): CatalogItem? {
    val subject = optJSONObject("subject") ?: this
    val imageUrl = optJSONObject("image")?.optString("url").orEmpty()
        .ifBlank { subject.optJSONObject("stills")?.optString("url").orEmpty() }
    return subject.toCatalogItem(imageUrl)
}

/**
 * Returns null without a title or name. The id falls back from subjectId to detailPath to the
 * cleaned title, year is the first four characters of releaseDate, and detailed is true only when
 * a description is present.
 */
internal fun JSONObject.toCatalogItem(backdropUrl: String = ""): CatalogItem? {
    val title = optString("title").trim().ifBlank { optString("name").trim() }
    if (title.isBlank()) return null
    val cleanTitle = CatalogQuality.cleanTitle(title)
    val coverUrl = coverUrl()
    val stillUrl = optJSONObject("stills")?.optString("url").orEmpty()
    val duration = optInt("duration", 0)
    return CatalogItem(
        id = optString("subjectId").ifBlank { optString("detailPath") }.ifBlank { cleanTitle },
        title = cleanTitle,
        rating = scalar("imdbRatingValue").cleanMeta(),
        runtime = runtimeLabel(duration, optInt("subjectType", 0)),
        year = optString("releaseDate").take(4),
        genres = optString("genre").replace(",", ", ").cleanGenres(),
        synopsis = optString("description").trim().cleanSynopsis(),
        originalLanguage = "",
        country = firstNonBlank(
            optString("country"),
            optString("countryName"),
            optString("nation"),
            optString("region"),
            joinArray("countryList"),
            joinArray("countries")
        ).cleanMeta(),
        production = firstNonBlank(
            optString("production"),
            optString("company"),
            optString("studio"),
            optString("ops"),
            joinArray("staff"),
            optString("releaseDate").take(4)
        ).cleanMeta(),
        tone = coverHue(),
        posterUrl = coverUrl,
        backdropUrl = backdropUrl.ifBlank { stillUrl }.ifBlank { coverUrl },
        slug = optString("detailPath"),
        subjectId = optString("subjectId"),
        subjectType = optInt("subjectType", 0),
        detailed = optString("description").isNotBlank()
    )
}

/**
 * Returns the first non-blank argument, or an empty string when all are blank. The receiver is not
 * used.
 */
private fun JSONObject.firstNonBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

/**
 * Objects contribute the first non-blank of name, title, country and countryName, strings
 * contribute themselves, and other values are ignored. The result is joined with ", ".
 */
private fun JSONObject.joinArray(name: String): String {
    val values = optJSONArray(name) ?: return ""
    return (0 until values.length()).mapNotNull { index ->
        val item = values.opt(index)
        when {
            item is JSONObject -> item.optString("name").ifBlank { item.optString("title") }
                .ifBlank { item.optString("country") }
                .ifBlank { item.optString("countryName") }
                .takeIf(String::isNotBlank)

            item is String -> item.takeIf(String::isNotBlank)
            else -> null
        }
    }.joinToString(", ")
}

/**
 * Numbers lose a trailing ".0", so 7.0 gives "7" and 7.5 stays "7.5". A missing key or JSON null
 * gives an empty string.
 */
private fun JSONObject.scalar(name: String): String {
    val value = opt(name) ?: return ""
    if (value == JSONObject.NULL) return ""
    return when (value) {
        is Number -> value.toString().removeSuffix(".0")
        else -> value.toString().trim()
    }
}

/**
 * The joined text fields are checked first. Then only the first present of the tags, tagList and
 * labels arrays is scanned, with object tags read by name or title.
 */
private fun JSONObject.looksAdultFromMovieBox(): Boolean {
    val searchable = listOf(
        optString("title"),
        optString("name"),
        optString("genre"),
        optString("corner"),
        optString("description"),
        optString("tag"),
        optString("label")
    ).joinToString(" ")
    if (textLooksAdult(searchable)) return true
    val tags = optJSONArray("tags") ?: optJSONArray("tagList") ?: optJSONArray("labels")
    if (tags != null) {
        for (index in 0 until tags.length()) {
            val tag = tags.opt(index)
            val tagText = when (tag) {
                is JSONObject -> tag.optString("name").ifBlank { tag.optString("title") }
                else -> tag?.toString().orEmpty()
            }
            if (textLooksAdult(tagText)) return true
        }
    }
    return false
}

internal fun JSONObject.coverUrl(): String = optJSONObject("cover")?.optString("url").orEmpty()

private fun JSONObject.coverHue(): Long {
    val hue = optJSONObject("cover")?.optString("avgHueDark").orEmpty().removePrefix("#")
    // Six hex digits become an opaque colour by OR-ing in the alpha byte, so "#123456" gives
    // 0xFF123456. Any other length gives the fallback colour.
    return if (hue.length == 6) 0xFF000000L or hue.toLong(16) else 0xFF1A1A1AL
}

/**
 * Durations of a minute or more are floored to whole minutes, so 5430 seconds gives "90 minutes".
 * Shorter ones are labelled "TV Series" for type 2 and left blank otherwise.
 */
private fun runtimeLabel(durationSeconds: Int, type: Int): String = when {
    durationSeconds >= 60 -> "${durationSeconds / 60} minutes"
    type == 2 -> "TV Series"
    else -> ""
}

/**
 * Matches http(s) or www URLs up to whitespace, together with an optional "download link" prefix.
 */
private val UrlOrDownload = Regex("(?i)(download\\s*link[:\\s-]*)?(https?://\\S+|www\\.\\S+)")
private val MultiSpace = Regex("\\s{2,}")

/**
 * After URLs are removed and spaces collapsed, any remaining "download" or "http" blanks the whole
 * value, so "Drama download now" gives an empty string.
 */
fun String.cleanMeta(): String {
    if (isBlank()) return ""
    val cleaned = UrlOrDownload.replace(this, " ")
        .replace(MultiSpace, " ")
        .trim()
    return cleaned.takeUnless {
        it.contains("download", ignoreCase = true) || it.contains("http", ignoreCase = true)
    }.orEmpty()
}

fun String.cleanGenres(): String = split(",", "·", "|")
    .asSequence()
    .map { it.cleanMeta() }
    .filter { it.isNotBlank() }
    .filterNot { it.contains("download", ignoreCase = true) }
    .filterNot { it.contains("http", ignoreCase = true) }
    .joinToString(", ")

fun String.cleanSynopsis(): String {
    if (isBlank()) return ""
    return lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .filterNot { line -> UrlOrDownload.containsMatchIn(line) || line.contains("download", ignoreCase = true) }
        .filterNot { line -> line.startsWith("http", ignoreCase = true) || line.startsWith("www.", ignoreCase = true) }
        .filterNot { line -> line.startsWith("✅") || line.startsWith("➖") }
        .joinToString(" ")
        .replace(MultiSpace, " ")
        .trim()
}

/**
 * Returns at most 6 rows. Rows matching preferred titles, exact or contained and case-insensitive,
 * come first in PreferredHomeRows order, then the rest fill in by original order. Rows [Trending,
 * Horror Movies, Popular Series] become Popular Series, Horror Movies, Trending. Keying by id
 * means a row matching two targets appears once.
 */
fun pickHomeRows(rows: List<CatalogRow>): List<CatalogRow> {
    if (rows.isEmpty()) return emptyList()
    val ordered = LinkedHashMap<String, CatalogRow>()
    for (target in PreferredHomeRows) {
        val match = rows.firstOrNull { row ->
            row.title.equals(target, ignoreCase = true) || row.title.contains(target, ignoreCase = true)
        }
        if (match != null) {
            ordered[match.id] = match
            if (ordered.size >= 6) break
        }
    }
    if (ordered.size < 6) {
        for (row in rows) {
            ordered.putIfAbsent(row.id, row)
            if (ordered.size >= 6) break
        }
    }
    return ordered.values.toList()
}

/**
 * The order of this list is the priority order used by pickHomeRows.
 */
private val PreferredHomeRows = listOf(
    "Popular Series",
    "Popular Movie",
    "Action Movies",
    "Horror Movies",
    "K-Drama",
    "Superhero Series",
    "Action&Thriller",
    "Epic Fantasy",
    "Coming Soon",
    "Adult Animation"
)

/**
 * Removes spotlight items from every row by id and drops rows left empty. With no spotlight items
 * the page is returned unchanged.
 */
fun BrowsePage.withoutSpotlightDupes(): BrowsePage {
    val spotlightIds = spotlight.map { it.id }.toHashSet()
    if (spotlightIds.isEmpty()) return this
    return copy(rows = rows.mapNotNull { row ->
        val items = row.items.filterNot { it.id in spotlightIds }
        if (items.isEmpty()) null else row.copy(items = items)
    })
}
