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
    private val tokenLock = Mutex()
    /**
     * An empty token means no Authorization header is sent. Reads and writes go through tokenLock.
     */
    @Volatile private var token: String = ""

    // ---------------- home catalog ----------------

    suspend fun homeCatalog(): HomeCatalog = withContext(Dispatchers.IO) {
        val root = get("$API_BASE/home?host=movieboxhd.net")
        // Missing data gives an empty catalog; only HTTP failures throw.
        val data = root.optJSONObject("data") ?: JSONObject()
        val operatingList = data.optJSONArray("operatingList") ?: JSONArray()
        val bannerItems = mutableListOf<CatalogItem>()
        val rows = mutableListOf<CatalogRow>()

        for (index in 0 until operatingList.length()) {
            val section = operatingList.optJSONObject(index) ?: continue
            when (section.optString("type")) {
                "BANNER" -> {
                    val banner = section.optJSONObject("banner")
                    val items = banner?.optJSONArray("items") ?: JSONArray()
                    for (bannerIndex in 0 until items.length()) {
                        val raw = items.optJSONObject(bannerIndex) ?: continue
                        val title = raw.optString("title")
                        if (title.isBlank() || title.contains("Communities", ignoreCase = true)) continue
                        // Only subject types 0, 1 and 2 reach the banner.
                        toBannerItem(raw)?.takeIf { it.subjectType in setOf(0, 1, 2) }?.let { bannerItems += it }
                    }
                }
                "APPOINTMENT_LIST", "SUBJECTS_MOVIE", "SUBJECTS_ANIMATION", "SUBJECTS_TV", "CUSTOM" -> {
                    val subjects = section.optJSONArray("subjects") ?: JSONArray()
                    if (subjects.length() == 0) continue
                    val title = section.optString("title").ifBlank { "Featured" }
                    // Titles starting with "Banner" are skipped as rows.
                    if (title.startsWith("Banner", ignoreCase = true)) continue
                    val items = subjects.toSubjectItems()
                    if (items.isEmpty()) continue
                    // opId falls back to the title, so two sections without opId and with the same
                    // title share a row id.
                    rows += CatalogRow(section.optString("opId").ifBlank { title }, title, items)
                }
            }
        }

        // The banner is capped at 8 items. With no banner items it borrows the first 8 of the
        // first row, or stays empty when there are no rows.
        HomeCatalog(
            banner = bannerItems.take(8).ifEmpty { rows.firstOrNull()?.items?.take(8).orEmpty() },
            rows = rows,
        )
    }

    suspend fun search(query: String, page: Int = 1): List<CatalogItem> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("keyword", query)
            .put("page", page)
            .put("perPage", 24)
            .toString()
            .toRequestBody(JSON_MEDIA)

        val root = request(
            Request.Builder()
                .url("$API_BASE/subject/search")
                .post(body)
                .build(),
        )

        val data = root.optJSONObject("data") ?: return@withContext emptyList()
        // Results may come under "items" or "list".
        val items = data.optJSONArray("items") ?: data.optJSONArray("list") ?: JSONArray()
        items.toSearchItems()
    }

    suspend fun findPlaybackTarget(title: String, year: String): CatalogItem = withContext(Dispatchers.IO) {
        // Up to two keywords: the trimmed title and a colon-free version with collapsed spaces,
        // e.g. "Alien: Romulus" becomes "Alien Romulus". distinct() drops the second when there
        // was no colon.
        val keywords = listOf(
            title.trim(),
            title.replace(":", " ").replace(Regex("""\s+"""), " ").trim(),
        ).filter { it.isNotBlank() }.distinct()

        for (keyword in keywords) {
            val results = searchPage(keyword = keyword, page = 1, perPage = 80)
            // If any result is type 2, only type 1 results are considered; otherwise only type 0.
            val expectedType = if (results.any { it.subjectType == 2 }) 1 else 0
            val candidate = results
                .filter { it.subjectType == expectedType }
                .firstNotNullOfOrNull { item ->
                    val score = titleSimilarity(title, item.title) + yearSimilarity(year, item.year)
                    // The first result in server order scoring at least 1.2 (title plus year
                    // similarity) wins, not the highest-scoring one.
                    if (score >= 1.2) score to item else null
                }
                ?.second
            if (candidate != null) return@withContext candidate
        }

        // The fallback treats the keyword as a genre and takes the first type 0 item. It throws
        // when there is none, and filterByGenre throws on HTTP failure.
        val keyword = keywords.firstOrNull() ?: title
        filterByGenre(keyword, page = 1).firstOrNull { it.subjectType == 0 }
            ?: throw NoPlayableSourceException(title)
    }

    /**
     * Plain keyword search; any request failure yields an empty list.
     */
    private suspend fun searchPage(keyword: String, page: Int, perPage: Int): List<CatalogItem> {
        val body = JSONObject()
            .put("keyword", keyword)
            .put("page", page)
            .put("perPage", perPage)
            .toString()
            .toRequestBody(JSON_MEDIA)
        // Any failure yields an empty list, so one failed keyword lets findPlaybackTarget try the
        // next.
        val root = runCatching {
            request(
                Request.Builder()
                    .url("$API_BASE/subject/search")
                    .post(body)
                    .build(),
            )
        }.getOrNull() ?: return emptyList()
        val data = root.optJSONObject("data") ?: return emptyList()
        val items = data.optJSONArray("items") ?: data.optJSONArray("list") ?: JSONArray()
        return items.toSearchItems()
    }

    suspend fun filterByGenre(genre: String, page: Int = 1, perPage: Int = 48): List<CatalogItem> = withContext(Dispatchers.IO) {
        // Every filter except genre is fixed; a blank genre becomes "All".
        val body = JSONObject()
            .put("page", page)
            .put("perPage", perPage)
            .put("channelId", "32")
            .put("classify", "All")
            .put("country", "All")
            .put("category", "All")
            .put("year", "All")
            .put("language", "All")
            .put("genre", genre.ifBlank { "All" })
            .put("sort", "Hottest")
            .toString()
            .toRequestBody(JSON_MEDIA)

        val root = request(
            Request.Builder()
                .url("$API_BASE/subject/filter")
                .post(body)
                .build(),
        )

        val data = root.optJSONObject("data") ?: return@withContext emptyList()
        val subjects = data.optJSONArray("subjects") ?: JSONArray()
        subjects.toSubjectItems()
    }

    suspend fun detail(item: CatalogItem): CatalogItem = withContext(Dispatchers.IO) {
        detailBundle(item).item
    }

    suspend fun detailBundle(item: CatalogItem): DetailBundle = withContext(Dispatchers.IO) {
        val detailRoot = get("$API_BASE/detail?subjectId=${item.id}")
        val detailData = detailRoot.optJSONObject("data") ?: JSONObject()
        val detailSubject = detailData.optJSONObject("subject") ?: JSONObject()
        val detail = detailSubject.toDetailOrNull() ?: item

        val season = item.seasonOrDefault()
        val episode = item.episodeOrDefault()

        val tabs = mutableListOf<SeasonTab>()
        var episodes = emptyList<EpisodePick>()
        // Season tabs and episode lists are built only for type 2. A failed play fetch leaves both
        // empty rather than failing the call.
        if (item.subjectType == 2) {
            val playUrl = "$API_BASE/subject/play?subjectId=${item.id}&se=$season&ep=$episode"
            val relatedPlay = runCatching { getPlayJson(playUrl, item.detailPath) }.getOrNull()
            val relatedList = relatedPlay?.optJSONArray("list")

            if (relatedList != null) {
                for (index in 0 until relatedList.length()) {
                    val entry = relatedList.optJSONObject(index) ?: continue
                    // Entries without a non-blank id are skipped; a blank cover becomes null.
                    entry.optJSONObject("relateSubjectPlayInfoDetail")?.let { related ->
                        related["id"].asNonBlankStringOrNull()?.let { relateSubjectId ->
                            tabs += SeasonTab(
                                relateSubjectId = relateSubjectId,
                                title = related["title"].asTrimmedString(),
                                cover = related["cover"].asTrimmedString().ifBlank { null },
                            )
                        }
                    }
                }
            }

            if (tabs.isNotEmpty()) {
                // Episodes are fetched only when tabs exist, using the first group api for the
                // season that starts with "season/episode".
                val relateApi = detailSubject.optJSONObject("rateRelate")
                    ?.groupsForSeason(season)
                    ?.firstNotNullOfOrNull { group ->
                        group["api"].asTrimmedString().takeIf { api -> api.startsWith("season/episode") }
                    }

                relateApi?.let { api ->
                    runCatching {
                        // The api value is a relative path under SITE_BASE, not API_BASE. Failures
                        // leave episodes empty.
                        val relateRoot = get("$SITE_BASE/wefeed-h5api-bff/$api")
                        episodes = (relateRoot.optJSONArray("data") ?: JSONArray()).toRelatedEpisodes()
                    }
                }
            }
        }

        // Detail values override the item's values, except poster, where the item's own poster is
        // kept when present.
        val selected = item.copy(
            description = detail.description ?: item.description,
            genre = detail.genre.ifEmpty { item.genre },
            poster = item.poster ?: detail.poster,
            cast = detail.cast.ifEmpty { item.cast },
            runtime = detail.runtime ?: item.runtime,
            season = detail.season ?: item.season,
            episode = detail.episode ?: item.episode,
        )

        DetailBundle(
            item = selected,
            seasonTabs = tabs,
            seasonEpisodes = episodes,
            hasPlaylist = tabs.isNotEmpty(),
        )
    }

    suspend fun isEpisodePlayable(item: CatalogItem, season: Int, episode: Int): Boolean = withContext(Dispatchers.IO) {
        val url = "$API_BASE/subject/play?subjectId=${item.id}&se=$season&ep=$episode"
        // Uses the short-timeout probe client. Any failure or empty "list" counts as not playable.
        val root = runCatching { getPlayJson(url, item.detailPath, probeHttp) }.getOrNull()
            ?: return@withContext false
        (root.optJSONArray("list")?.length() ?: 0) > 0
    }

    // ---------------- playback sources ----------------

    suspend fun playSources(item: CatalogItem, season: Int, episode: Int): List<PlaybackSource> =
        withContext(Dispatchers.IO) {
            // Season and episode are sent only for type 2; for other types they are ignored.
            val url = if (item.subjectType == 2) {
                "$API_BASE/subject/play?subjectId=${item.id}&se=$season&ep=$episode"
            } else {
                "$API_BASE/subject/play?subjectId=${item.id}"
            }
            // A non-2xx play response becomes NoPlayableSourceException. Unparseable entries are
            // dropped and the best quality comes first.
            val play = getPlayJson(url, item.detailPath) ?: throw NoPlayableSourceException(item.title)
            val streams = play.optJSONArray("list") ?: JSONArray()
            (0 until streams.length())
                .mapNotNull { i -> streams.optJSONObject(i)?.toPlaybackSourceOrNull() }
                .sortedByDescending { it.qualityRank }
        }

    suspend fun captions(item: CatalogItem, source: PlaybackSource): List<Caption> =
        withContext(Dispatchers.IO) {
            // Without a lookup URL no request is made.
            val url = source.captionLookupUrl ?: return@withContext emptyList()
            val root = request(
                Request.Builder()
                    .url(url)
                    .get()
                    .header("Referer", "$SITE_BASE/")
                    .header("Origin", SITE_BASE)
                    .build(),
            )
            val captions = root.optJSONArray("captions") ?: JSONArray()
            (0 until captions.length())
                .mapNotNull { i -> captions.optJSONObject(i)?.toCaptionOrNull() }
                .sortedWith(compareBy({ it.language != "en" }, { it.language }))
        }

    // ---------------- internals ----------------

    /**
     * Fetches a play endpoint with the title's page as referer. Returns the
     * `data` object, or null when the response is not successful.
     */
    private suspend fun getPlayJson(url: String, slug: String, client: OkHttpClient = http): JSONObject? {
        val current = tokenLock.withLock { token }
        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Referer", "$SITE_BASE/movies/$slug")
            .header("Origin", SITE_BASE)
            .header("X-Client-Info", "{\"timezone\":\"Australia/Sydney\"}")
            .header("X-Request-Lang", "en")
            .header("Accept", "application/json")
            .header("X-Vip-Restrict", "0")
        if (current.isNotBlank()) {
            builder.header("Authorization", "Bearer $current")
        }

        // The token is captured before the status check, so even a failed response can replace the
        // stored token.
        client.newCall(builder.build()).execute().use { response ->
            captureToken(response.header("x-user"), response.header("set-cookie"))
            // Unlike request(), a non-2xx response gives null rather than an exception; network
            // errors still propagate.
            if (!response.isSuccessful) return null
            val body = response.body?.string().orEmpty()
            // A blank body parses as "{}" and yields null data; a non-JSON body throws
            // JSONException.
            return JSONObject(body.ifBlank { "{}" }).optJSONObject("data")
        }
    }

    private suspend fun get(url: String): JSONObject = request(
        Request.Builder()
            .url(url)
            .get()
            .build(),
    )

    private suspend fun request(seed: Request): JSONObject {
        // headers() replaces every header on the seed request, so only baseHeaders() reach the
        // server; a Referer or Origin set by the caller is dropped.
        val request = seed.newBuilder()
            .headers(baseHeaders())
            .build()

        http.newCall(request).execute().use { response ->
            captureToken(response.header("x-user"), response.header("set-cookie"))
            // The body is read before the status check, so it is consumed either way.
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw IllegalStateException("MovieBox ${response.code}")
            }
            return JSONObject(body.ifBlank { "{}" })
        }
    }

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

    private suspend fun captureToken(xUser: String?, cookie: String?) {
        // x-user must be a JSON object with a "token" field; malformed JSON counts as no token.
        val tokenFromHeader = xUser
            ?.let { runCatching { JSONObject(it).optString("token") }.getOrNull() }
        // OkHttp's header() returns only the last Set-Cookie value. The regex takes the text up to
        // the first semicolon, e.g. "token=abc; Path=/" gives "abc".
        val tokenFromCookie = cookie?.let { COOKIE_TOKEN.find(it)?.groupValues?.getOrNull(1) }

        // A token in the x-user header wins over the cookie. When neither yields one, the stored
        // token is kept, so it is never cleared here.
        val next = tokenFromHeader.orEmpty().ifBlank { tokenFromCookie.orEmpty() }
        if (next.isBlank()) return

        tokenLock.withLock { token = next }
    }

    companion object {
        private const val API_BASE = "https://h5-api.aoneroom.com/wefeed-h5api-bff"
        private const val SITE_BASE = "https://movieboxhd.net"
        private const val TAG = "LumenMovieBox"
        private const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36"

        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        private val COOKIE_TOKEN = Regex("token=([^;]+)")

        // Short timeouts, separate from the fetch client's 10s connect / 12s read.
        private val probeHttp = OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
