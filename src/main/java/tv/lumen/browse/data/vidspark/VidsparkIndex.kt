package tv.lumen.browse.data.vidspark

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.core.IPv4FirstDns

/**
 * The vidspark title index: which TMDB ids the source can play and at what quality. It gates the
 * catalog rows (allows / verifyAndAllow), gives the quality badges, the latest-added order and the
 * recently upgraded titles. Kept in memory and in a disk cache, refreshed from the index API.
 *
 *   list     → catalog/<movie|tv>?sort=<sort>&page=<n>          {page, total_pages, results:[{id, quality}]}
 *   search   → catalog/<movie|tv>/search?query=<q>&page=<n>     same shape
 *   single   → catalog/<movie|tv>/<id>                          {id, quality}; 404 when not carried
 *   upgrades → catalog/upgrades                                 {results:[{id, type, quality, upgraded_at}]}
 */
object VidsparkIndex {
    private const val TAG = "LumenVidspark"
    private const val INDEX_BASE = "https://vidspark.to/api/vidora/v1/catalog"

    /** A disk cache older than this is refreshed. */
    private const val STALE_MS = 6 * 60 * 60 * 1000L

    private val http = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(14, TimeUnit.SECONDS)
        .build()

    internal val lock = Mutex()

    @Volatile
    internal var ready = false

    /** The loaded data is only the small seed, so the next warm stage does a full refresh. */
    @Volatile
    internal var seedOnly = false

    internal val launchRefreshed = AtomicBoolean(false)

    @Volatile
    internal var movieQualities: Map<Int, String> = emptyMap()

    @Volatile
    internal var tvQualities: Map<Int, String> = emptyMap()

    @Volatile
    internal var latestMovieOrder: List<Int> = emptyList()

    @Volatile
    internal var latestTvOrder: List<Int> = emptyList()

    /** Id → time of the quality upgrade, in epoch millis. */
    internal val movieUpgrades = ConcurrentHashMap<Int, Long>()
    internal val tvUpgrades = ConcurrentHashMap<Int, Long>()

    /** Per-title lookups: "m:<id>" / "t:<id>" → quality. */
    internal val singles = ConcurrentHashMap<String, String>()
    internal val negativeCache = ConcurrentHashMap<String, Boolean>()
    internal val singleGate = Semaphore(1)

    data class DiscoverPage(val data: List<Pair<Int, String>>, val totalPages: Int)

    internal sealed class SingleLookup {
        data class Found(val quality: String) : SingleLookup()
        object NotFound : SingleLookup()
        object TransientError : SingleLookup()
    }

    internal fun singleKey(tmdbId: Int, isTv: Boolean): String = (if (isTv) "t:" else "m:") + tmdbId

    fun allows(tmdbId: Int, isTv: Boolean): Boolean =
        (if (isTv) tvQualities else movieQualities).containsKey(tmdbId) || singles.containsKey(singleKey(tmdbId, isTv))

    suspend fun verifyAndAllow(tmdbId: Int, isTv: Boolean): Boolean =
        tv.lumen.browse.data.vidspark.verifyAndAllow(tmdbId, isTv)

    fun movieIds(): Set<Int> = movieQualities.keys + singleIds("m:")

    fun tvIds(): Set<Int> = tvQualities.keys + singleIds("t:")

    private fun singleIds(prefix: String): List<Int> =
        singles.keys.filter { it.startsWith(prefix) }.mapNotNull { it.removePrefix(prefix).toIntOrNull() }

    fun latestMovieIds(): List<Int> = latestMovieOrder

    fun latestTvIds(): List<Int> = latestTvOrder

    /** Most recently upgraded first. */
    fun upgradedMovieIds(): List<Int> = movieUpgrades.entries.sortedWith(upgradedMovieOrder).map { it.key }

    fun upgradedTvIds(): List<Int> = tvUpgrades.entries.sortedWith(upgradedTvOrder).map { it.key }

    /** Raw index quality of a title, movie first; blank when unknown. */
    internal fun qualityFor(tmdbId: Int): String =
        movieQualities[tmdbId] ?: tvQualities[tmdbId] ?: singles[singleKey(tmdbId, false)] ?: singles[singleKey(tmdbId, true)] ?: ""

    /** Badge from the index alone; blank when the index has no quality for the title. */
    fun lumenBadge(tmdbId: Int): String = lumenBadgeFromRaw(qualityFor(tmdbId))

    suspend fun badgeFor(tmdbId: Int, isTv: Boolean): String = badgeForLookup(tmdbId, isTv)

    /** "2160p"/"uhd" → 4K, "1080p"/"720p"/"hd" → HD, cam and telesync → CAM, other text upper-cased. */
    internal fun lumenBadgeFromRaw(raw: String): String {
        val q = raw.trim().lowercase()
        return when {
            q.isEmpty() -> ""
            q.contains("4k") || q.contains("2160") || q.contains("uhd") -> "4K"
            q.contains("cam") || q == "ts" || q.contains("telesync") -> "CAM"
            q.contains("1080") || q.contains("720") || q.contains("hd") -> "HD"
            else -> raw.trim().uppercase()
        }
    }

    internal fun qualityRank(raw: String): Int {
        val q = raw.trim().lowercase()
        return when {
            q.contains("4k") || q.contains("2160") || q.contains("uhd") -> 5
            q.contains("cam") || q == "ts" || q.contains("telesync") -> 1
            q.contains("1080") || q.contains("fhd") -> 4
            q.contains("720") || q.contains("hd") -> 3
            q.isEmpty() -> 0
            else -> 2
        }
    }

    /** Records an upgrade when [new] ranks above [old]. */
    internal fun checkAndRecordQualityChange(tmdbId: Int, isTv: Boolean, old: String, new: String, log: Boolean = true) {
        if (qualityRank(new) <= qualityRank(old)) return
        (if (isTv) tvUpgrades else movieUpgrades)[tmdbId] = System.currentTimeMillis()
        if (log) Log.i(TAG, "quality upgrade ${singleKey(tmdbId, isTv)} $old -> $new")
    }

    suspend fun searchAndCache(query: String) = withContext(Dispatchers.IO) {
        tv.lumen.browse.data.vidspark.searchAndCache(query)
    }

    suspend fun ensureLaunchRefreshed(context: Context, priorityMovieIds: Collection<Int> = emptyList()) =
        withContext(Dispatchers.IO) { ensureLaunchRefreshedTask(context.applicationContext, priorityMovieIds) }

    suspend fun ensureReady(context: Context) =
        withContext(Dispatchers.IO) { ensureReadyTask(context.applicationContext) }

    suspend fun ensureRecentUpgradesSync() = withContext(Dispatchers.IO) { ensureRecentUpgradesSyncTask() }

    /** The first page of the latest movies and series, fetched fast; returns their orders. */
    suspend fun fetchLatestHeadFast(context: Context): Pair<List<Int>, List<Int>> =
        withContext(Dispatchers.IO) { fetchLatestHeadFastTask(context) }

    /** Loads, refreshes and then keeps the index fresh; never returns. */
    suspend fun warm(context: Context) = withContext(Dispatchers.IO) { warmCatalog(context.applicationContext) }

    // ---- Disk cache ----------------------------------------------------------

    internal fun cacheFile(context: Context): File = File(context.filesDir, "vidspark_index.json")

    internal fun isStale(file: File): Boolean =
        !file.exists() || System.currentTimeMillis() - file.lastModified() > STALE_MS

    /** Replaces the in-memory index with the cached one. */
    internal fun parse(text: String) {
        val root = JSONObject(text)
        movieQualities = qualityMap(root.optJSONObject("movies"))
        tvQualities = qualityMap(root.optJSONObject("tv"))
        latestMovieOrder = intList(root.optJSONArray("latestMovies"))
        latestTvOrder = intList(root.optJSONArray("latestTv"))
        timeMap(root.optJSONObject("movieUpgrades"), movieUpgrades)
        timeMap(root.optJSONObject("tvUpgrades"), tvUpgrades)
    }

    private fun qualityMap(o: JSONObject?): Map<Int, String> {
        val out = HashMap<Int, String>()
        o?.keys()?.forEach { k -> k.toIntOrNull()?.let { out[it] = o.optString(k) } }
        return out
    }

    private fun intList(a: JSONArray?): List<Int> =
        (0 until (a?.length() ?: 0)).map { a!!.optInt(it) }.filter { it > 0 }

    private fun timeMap(o: JSONObject?, into: MutableMap<Int, Long>) {
        o?.keys()?.forEach { k -> k.toIntOrNull()?.let { into[it] = o.optLong(k) } }
    }

    private fun save(file: File) {
        val root = JSONObject()
            .put("movies", JSONObject(movieQualities.mapKeys { it.key.toString() }))
            .put("tv", JSONObject(tvQualities.mapKeys { it.key.toString() }))
            .put("latestMovies", JSONArray(latestMovieOrder))
            .put("latestTv", JSONArray(latestTvOrder))
            .put("movieUpgrades", JSONObject(movieUpgrades.mapKeys { it.key.toString() }))
            .put("tvUpgrades", JSONObject(tvUpgrades.mapKeys { it.key.toString() }))
        runCatching { file.writeText(root.toString()) }.onFailure { Log.w(TAG, "cache write failed", it) }
    }

    /** Disk cache only; no network. */
    internal fun bootstrapLocked(appContext: Context) {
        val f = cacheFile(appContext)
        if (f.exists() && f.length() > 0L) {
            parse(f.readText())
            ready = movieQualities.isNotEmpty() || tvQualities.isNotEmpty()
        }
    }

    // ---- Refresh -------------------------------------------------------------

    /**
     * Reads every [sorts] list of both kinds (up to the page caps) into new quality maps; a kind
     * that yields nothing keeps its old map, and one with a failed list keeps its old entries too.
     * The "latest" sort also sets the latest order.
     */
    internal suspend fun refreshLocked(
        appContext: Context,
        cache: File = cacheFile(appContext),
        maxMoviePages: Int = 60,
        maxTvPages: Int = 60,
        sorts: List<String> = listOf("views_day", "latest", "views_all"),
    ) = withContext(Dispatchers.IO) {
        for ((isTv, maxPages) in listOf(false to maxMoviePages, true to maxTvPages)) {
            val kind = if (isTv) "tv" else "movie"
            val next = HashMap<Int, String>()
            var complete = true
            for (sort in sorts) {
                val rows = listPages(kind, sort, maxPages) { complete = false }
                if (rows.isEmpty()) complete = false
                rows.forEach { (id, q) -> if (id > 0 && q.isNotBlank()) next.putIfAbsent(id, q) }
                if (sort == "latest" && rows.isNotEmpty()) {
                    val order = rows.map { it.first }.filter { it > 0 }.distinct()
                    if (isTv) latestTvOrder = order else latestMovieOrder = order
                }
            }
            if (next.isEmpty()) continue
            val old = if (isTv) tvQualities else movieQualities
            next.forEach { (id, q) -> old[id]?.let { if (it != q) checkAndRecordQualityChange(id, isTv, it, q, false) } }
            if (!complete) old.forEach { (id, q) -> next.putIfAbsent(id, q) }
            if (isTv) tvQualities = next else movieQualities = next
        }
        ready = movieQualities.isNotEmpty() || tvQualities.isNotEmpty()
        Log.i(TAG, "refresh movies=${movieQualities.size} tv=${tvQualities.size}")
        if (ready) save(cache)
    }

    /** Page 1, then the rest of the pages (up to [maxPages]) concurrently, in page order. */
    private suspend fun listPages(kind: String, sort: String, maxPages: Int, onPageFailed: () -> Unit): List<Pair<Int, String>> {
        if (maxPages <= 0) return emptyList()
        val first = runCatching { fetchDiscoverPage(kind, sort, 1) }.getOrNull() ?: return emptyList()
        val last = first.totalPages.coerceAtMost(maxPages)
        val rest = coroutineScope {
            (2..last).map { page ->
                async(Dispatchers.IO) { runCatching { fetchDiscoverPage(kind, sort, page) }.getOrNull()?.data }
            }.awaitAll()
        }
        if (rest.any { it == null }) onPageFailed()
        return first.data + rest.filterNotNull().flatten()
    }

    /**
     * At launch: the latest heads, the global upgrades and fresh qualities for the titles the
     * catalog already shows with a badge; an empty index gets the small seed.
     */
    internal suspend fun refreshLaunchLocked(appContext: Context, cache: File, priorityMovieIds: Collection<Int>) =
        withContext(Dispatchers.IO) {
            if (!ready) {
                refreshLocked(appContext, cache, 8, 8, listOf("views_day"))
                seedOnly = true
            }
            for (isTv in listOf(false, true)) {
                val page = runCatching { fetchDiscoverPage(if (isTv) "tv" else "movie", "latest", 1) }.getOrNull() ?: continue
                val next = HashMap(if (isTv) tvQualities else movieQualities)
                page.data.forEach { (id, q) ->
                    if (id > 0 && q.isNotBlank()) next.put(id, q)?.let { if (it != q) checkAndRecordQualityChange(id, isTv, it, q) }
                }
                val order = page.data.map { it.first }.filter { it > 0 }.distinct()
                if (order.isEmpty()) continue
                if (isTv) { latestTvOrder = order; tvQualities = next } else { latestMovieOrder = order; movieQualities = next }
            }
            fetchGlobalRecentUpgradesSync()
            val nextM = HashMap(movieQualities)
            priorityMovieIds.filter { it > 0 }.distinct().take(40).map { id ->
                async { id to fetchSingleQuality(id, false) }
            }.awaitAll().forEach { (id, q) ->
                if (q != null) nextM.put(id, q)?.let { if (it != q) checkAndRecordQualityChange(id, false, it, q) }
            }
            movieQualities = nextM
            ready = movieQualities.isNotEmpty() || tvQualities.isNotEmpty()
            if (ready) save(cache)
        }

    /** One list page; null on a failed request. */
    internal fun fetchDiscoverPage(kind: String, sort: String, page: Int): DiscoverPage? =
        getJson("$INDEX_BASE/$kind?sort=$sort&page=$page").second?.let(::toPage)

    private fun toPage(root: JSONObject): DiscoverPage {
        val arr = root.optJSONArray("results") ?: JSONArray()
        val rows = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { it.optInt("id", 0) to it.optString("quality").trim() }
        return DiscoverPage(rows, root.optInt("total_pages", 1))
    }

    /** Search rows go into the per-title cache, so the titles pass the gate at once. */
    internal fun fetchSearchDiscover(kind: String, isTv: Boolean, encodedQuery: String, page: Int) {
        val root = getJson("$INDEX_BASE/$kind/search?query=$encodedQuery&page=$page").second
            ?: error("search $kind failed")
        toPage(root).data.forEach { (id, q) ->
            if (id <= 0 || q.isBlank()) return@forEach
            val key = singleKey(id, isTv)
            singles[key] = q
            negativeCache.remove(key)
        }
    }

    /** The index-wide list of recent upgrades, merged into the upgrade times. */
    internal fun fetchGlobalRecentUpgradesSync() {
        val arr = getJson("$INDEX_BASE/upgrades").second?.optJSONArray("results") ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optInt("id", 0)
            if (id <= 0) continue
            val isTv = o.optString("type") == "tv"
            val at = o.optLong("upgraded_at", 0L).takeIf { it > 0L } ?: System.currentTimeMillis()
            val map = if (isTv) tvUpgrades else movieUpgrades
            if ((map[id] ?: 0L) < at) map[id] = at
            val q = o.optString("quality").trim()
            if (q.isNotBlank()) singles[singleKey(id, isTv)] = q
        }
    }

    internal suspend fun fetchSingleQualityResult(tmdbId: Int, isTv: Boolean): SingleLookup = withContext(Dispatchers.IO) {
        val (code, root) = getJson("$INDEX_BASE/${if (isTv) "tv" else "movie"}/$tmdbId")
        when {
            root != null -> root.optString("quality").trim()
                .let { if (it.isNotBlank()) SingleLookup.Found(it) else SingleLookup.NotFound }
            code == 404 -> SingleLookup.NotFound
            else -> SingleLookup.TransientError
        }
    }

    internal suspend fun fetchSingleQuality(tmdbId: Int, isTv: Boolean): String? =
        (fetchSingleQualityResult(tmdbId, isTv) as? SingleLookup.Found)?.quality

    /** HTTP status (0 when the request failed) and the JSON body of a 2xx answer. */
    private fun getJson(url: String): Pair<Int, JSONObject?> = runCatching {
        http.newCall(Request.Builder().url(url).header("Accept", "application/json").get().build()).execute()
            .use { response ->
                val body = response.body?.string().orEmpty()
                response.code to (if (response.isSuccessful) runCatching { JSONObject(body) }.getOrNull() else null)
            }
    }.getOrElse {
        Log.w(TAG, "request error for $url: $it")
        0 to null
    }
}
