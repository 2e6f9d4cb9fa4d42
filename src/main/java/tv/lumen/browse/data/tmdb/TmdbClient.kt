/*
 * Reads TMDB v3 through one blocking JSON GET, run on the IO dispatcher by its suspend callers,
 * and turns the results into search hits, snapshots, cast, episode data and id lists. Snapshots
 * live in two maps under the same key: full details in snapshotCache and light ones in
 * listSnapshotCache, seeded from list pages. fastSnapshot accepts either kind, while snapshot
 * returns only details. Concurrent detail requests for one key share a single Deferred, kept in
 * inFlight under cacheLock and run in the client's own supervisor scope. Many list helpers pass
 * this client to top-level functions that do the paging and merging.
 */
package tv.lumen.browse.data.tmdb

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.core.IPv4FirstDns
import tv.lumen.browse.data.CastMember
import tv.lumen.browse.data.SeasonItem
import tv.lumen.browse.data.SubjectTypeMovie
import tv.lumen.browse.data.SubjectTypeTv

/**
 * TMDB v3 metadata: id lists for the catalog rows, paged hits, search, title snapshots, seasons,
 * episode meta, cast and external ids. Snapshots are cached per "m:<id>" / "t:<id>" key; list
 * pages seed light snapshots so rows can be built before the details arrive.
 */
class TmdbClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(14, TimeUnit.SECONDS)
        .followRedirects(true)
        .build(),
) {
    /** One TMDB episode row: title, synopsis, still and runtime in minutes (0 when unknown). */
    data class TmdbEpisodeMeta(
        val name: String,
        val overview: String,
        val stillUrl: String,
        val runtimeMinutes: Int,
    )

    /** Details snapshots (movie/{id}, tv/{id}). */
    internal val snapshotCache = ConcurrentHashMap<String, TmdbSnapshot>()

    /** Light snapshots seeded from list and discover pages; details overwrite them. */
    internal val listSnapshotCache = ConcurrentHashMap<String, TmdbSnapshot>()

    /**
     * Guards inFlight, which is a plain HashMap, and the second cache check in snapshot.
     */
    internal val cacheLock = Mutex()

    /** Detail fetches under way, so concurrent callers share one request per key. */
    internal val inFlight = HashMap<String, Deferred<TmdbSnapshot?>>()

    /**
     * Shared detail fetches run here rather than in a caller's scope, so a caller that is
     * cancelled leaves the shared fetch running for the others. SupervisorJob keeps one failed
     * fetch from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Blocking GET; null on a failed request, a non-2xx status or a body that isn't JSON. */
    fun getJson(url: String): JSONObject? = runCatching {
        /**
         * No API key or auth header is added here, so the URL has to carry whatever TMDB needs.
         */
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .get()
            .build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A non-2xx status is logged and gives null without parsing.
            if (!response.isSuccessful) {
                Log.w(TAG, "HTTP ${response.code} for $url")
                return@use null
            }
            // A 2xx body that is not a JSON object, an empty one included, throws here;
            // runCatching turns that into null and logs it below.
            JSONObject(body)
        }
    }.onFailure { Log.w(TAG, "request failed for $url: $it") }.getOrNull()

    /** Full image URL for a TMDB file path; blank for a missing path. */
    fun imageUrl(path: String?, size: String): String {
        // The text "null" counts as missing, the same as an empty or blank path.
        val p = path?.trim().orEmpty()
        if (p.isEmpty() || p == "null") return ""
        // An absolute URL is returned unchanged.
        if (p.startsWith("http")) return p
        // For example, ("/abc.jpg", "w500") gives IMAGE_BASE + "w500/abc.jpg". A path without a
        // leading slash gets one added.
        return "$IMAGE_BASE$size${if (p.startsWith("/")) p else "/$p"}"
    }

    /** Positive ids of a results array, in order. */
    fun toIdList(results: JSONArray): List<Int> {
        val out = ArrayList<Int>(results.length())
        for (i in 0 until results.length()) {
            // Entries that are not objects, or that have no positive id, are skipped.
            val id = results.optJSONObject(i)?.optInt("id", 0) ?: 0
            if (id > 0) out.add(id)
        }
        return out
    }

    /** Caches a light snapshot for each result that has no details snapshot yet. */
    fun seedListSnapshots(results: JSONArray, isTv: Boolean) {
        for (i in 0 until results.length()) {
            val o = results.optJSONObject(i) ?: continue
            // Results whose media_type is neither tv nor movie, such as people, are skipped.
            val tv = mediaIsTv(o, isTv) ?: continue
            val hit = toSearchHit(o, tv) ?: continue
            val key = snapshotKey(hit.tmdbId, tv)
            // Never overwrites a details snapshot. A stale list snapshot for the same key may
            // still be replaced here.
            if (snapshotCache.containsKey(key)) continue
            // Series get the runtime "TV", the same fallback fetchTv uses. Genre ids missing from
            // TMDB_GENRE_NAMES are dropped.
            listSnapshotCache[key] = TmdbSnapshot(
                tmdbId = hit.tmdbId,
                title = hit.title,
                year = hit.year,
                releaseDate = hit.releaseDate,
                rating = hit.rating,
                runtime = if (tv) "TV" else "",
                genres = hit.genreIds.mapNotNull { TMDB_GENRE_NAMES[it] }.distinct().joinToString(", "),
                synopsis = hit.synopsis,
                posterUrl = hit.posterUrl,
                backdropUrl = hit.backdropUrl,
                subjectType = if (tv) SubjectTypeTv else SubjectTypeMovie,
                originCountry = hit.originCountry,
                originalLanguage = o.optString("original_language").trim(),
            )
        }
    }

    /** Search/list rows as hits; a media_type field overrides [isTv], and people are skipped. */
    fun toSearchHits(results: JSONArray, isTv: Boolean): List<TmdbSearchHit> {
        val out = ArrayList<TmdbSearchHit>(results.length())
        for (i in 0 until results.length()) {
            val o = results.optJSONObject(i) ?: continue
            val tv = mediaIsTv(o, isTv) ?: continue
            toSearchHit(o, tv)?.let(out::add)
        }
        return out
    }

    /**
     * A blank media_type falls back to the caller's default. Any other value returns null, which
     * callers take as "skip this row".
     */
    private fun mediaIsTv(o: JSONObject, default: Boolean): Boolean? =
        when (o.optString("media_type").trim()) {
            "tv" -> true
            "movie" -> false
            "" -> default
            else -> null
        }

    private fun toSearchHit(o: JSONObject, isTv: Boolean): TmdbSearchHit? {
        val id = o.optInt("id", 0)
        if (id <= 0) return null
        // Falls back to the original-language title when the localized one is blank.
        val title = o.optString(if (isTv) "name" else "title").trim()
            .ifBlank { o.optString(if (isTv) "original_name" else "original_title").trim() }
        if (title.isBlank()) return null
        val date = o.optString(if (isTv) "first_air_date" else "release_date").trim()
        val genres = o.optJSONArray("genre_ids")
        val countries = o.optJSONArray("origin_country")
        // The year is the first four characters of the date, only when four are present:
        // "2023-05-01" gives "2023", and "" gives "". Non-positive genre ids are dropped, and
        // origin countries are joined by commas with no spaces.
        return TmdbSearchHit(
            tmdbId = id,
            isTv = isTv,
            title = title,
            year = date.take(4).takeIf { it.length == 4 }.orEmpty(),
            releaseDate = date,
            rating = ratingText(o.optDouble("vote_average", 0.0)),
            voteCount = o.optInt("vote_count", 0),
            synopsis = o.optString("overview").trim(),
            posterUrl = imageUrl(o.optString("poster_path"), "w500"),
            backdropUrl = imageUrl(o.optString("backdrop_path"), "w1280"),
            genreIds = (0 until (genres?.length() ?: 0)).map { genres!!.optInt(it) }.filter { it > 0 },
            originCountry = (0 until (countries?.length() ?: 0)).joinToString(",") { countries!!.optString(it) },
        )
    }

    /**
     * How well [title] answers [q]: 100 exact, 80 prefix, 60 phrase inside, 40 every word inside,
     * otherwise up to 30 by the share of query words found; 0 for nothing in common.
     */
    fun searchRelevanceScore(q: String, title: String): Int {
        val nq = normalize(q)
        val nt = normalize(title)
        // After normalizing, a non-empty query always has at least one word, so the division below
        // cannot be by zero.
        if (nq.isEmpty() || nt.isEmpty()) return 0
        if (nt == nq) return 100
        if (nt.startsWith(nq)) return 80
        if (nt.contains(nq)) return 60
        val words = nq.split(' ').filter { it.isNotEmpty() }
        val titleWords = nt.split(' ').toSet()
        // This check matches substrings, not whole words: the query "dark ark" scores 40 against
        // "the dark knight".
        if (words.all { nt.contains(it) }) return 40
        val found = words.count { it in titleWords }
        // Whole-word share, rounded down. For "dark knight rises" against "The Dark Knight", two
        // of three words are found, giving 2 * 30 / 3 = 20.
        return found * 30 / words.size
    }

    /**
     * Runs of anything that is not a letter or digit become one space: "Spider-Man: No Way Home"
     * becomes "spider man no way home".
     */
    private fun normalize(s: String): String =
        s.lowercase().replace(NON_ALNUM, " ").replace(SPACES, " ").trim()

    suspend fun fetchMovie(tmdbId: Int): TmdbSnapshot? = withContext(Dispatchers.IO) {
        val o = getJson("$API_BASE/movie/$tmdbId") ?: return@withContext null
        detailSnapshot(o, tmdbId, false, runtimeText(o.optInt("runtime", 0)))
    }

    /** A series' runtime is its episode runtime; "TV" when TMDB gives none. */
    suspend fun fetchTv(tmdbId: Int): TmdbSnapshot? = withContext(Dispatchers.IO) {
        val o = getJson("$API_BASE/tv/$tmdbId") ?: return@withContext null
        // Uses the first episode_run_time entry. A missing or empty array gives 0, then "", then
        // "TV".
        detailSnapshot(o, tmdbId, true, runtimeText(o.optJSONArray("episode_run_time")?.optInt(0, 0) ?: 0).ifEmpty { "TV" })
    }

    /**
     * For example, 45 gives "45m", 135 gives "2h 15m", and 120 gives "2h 0m".
     */
    private fun runtimeText(minutes: Int): String = when {
        minutes <= 0 -> ""
        minutes < 60 -> "${minutes}m"
        else -> "${minutes / 60}h ${minutes % 60}m"
    }

    /**
     * Unlike toSearchHit, there is no fallback to the original title; a blank title gives null.
     * Country is the first production country, and production is the first two company names.
     */
    private fun detailSnapshot(o: JSONObject, tmdbId: Int, isTv: Boolean, runtime: String): TmdbSnapshot? {
        val title = o.optString(if (isTv) "name" else "title").trim()
        if (title.isBlank()) return null
        val date = o.optString(if (isTv) "first_air_date" else "release_date").trim()
        val origin = o.optJSONArray("origin_country")
        val countries = o.optJSONArray("production_countries")
        val companies = o.optJSONArray("production_companies")
        return TmdbSnapshot(
            tmdbId = tmdbId,
            title = title,
            year = date.take(4).takeIf { it.length == 4 }.orEmpty(),
            releaseDate = date,
            rating = ratingText(o.optDouble("vote_average", 0.0)),
            runtime = runtime,
            genres = names(o.optJSONArray("genres")).distinct().joinToString(", "),
            synopsis = o.optString("overview").trim(),
            posterUrl = imageUrl(o.optString("poster_path"), "w500"),
            backdropUrl = imageUrl(o.optString("backdrop_path"), "w1280"),
            subjectType = if (isTv) SubjectTypeTv else SubjectTypeMovie,
            originCountry = (0 until (origin?.length() ?: 0)).joinToString(",") { origin!!.optString(it) },
            country = names(countries).firstOrNull().orEmpty(),
            production = names(companies).take(2).joinToString(", "),
            originalLanguage = o.optString("original_language").trim(),
        )
    }

    private fun names(arr: JSONArray?): List<String> =
        (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            arr!!.optJSONObject(i)?.optString("name")?.trim()?.takeIf { it.isNotEmpty() }
        }

    /** Details snapshot, cached; concurrent callers for one title share a single request. */
    suspend fun snapshot(tmdbId: Int, isTv: Boolean): TmdbSnapshot? {
        // Non-positive ids return null without touching either map.
        if (tmdbId <= 0) return null
        val key = snapshotKey(tmdbId, isTv)
        // Fast path without the lock.
        snapshotCache[key]?.let { return it }
        val pending = cacheLock.withLock {
            // Checks again under the lock, because another caller may have stored the snapshot
            // while this one waited. The return leaves withLock, which releases the lock.
            snapshotCache[key]?.let { return it }
            // The first caller for a key creates the Deferred, and later callers reuse it.
            inFlight.getOrPut(key) {
                scope.async { SnapshotPendingWork(isTv, this@TmdbClient, tmdbId, key).invoke() }
            }
        }
        // Awaited outside the lock so other keys are not blocked.
        return pending.await()
    }

    /** A cached snapshot (details or list) when there is one, else the details fetch. */
    suspend fun fastSnapshot(tmdbId: Int, isTv: Boolean): TmdbSnapshot? {
        val key = snapshotKey(tmdbId, isTv)
        // No id check here: a non-positive id misses both maps and reaches snapshot, which returns
        // null.
        return snapshotCache[key] ?: listSnapshotCache[key] ?: snapshot(tmdbId, isTv)
    }

    suspend fun pagedResultIds(path: String, pages: Int, isTv: Boolean): List<Int> =
        coroutineScope { pagedResultIdsAll(path, pages, this@TmdbClient, isTv) }

    /** One page of hits with a poster, none dated in the future, none before [minRecentYear] when set. */
    suspend fun fetchPagedHits(path: String, page: Int, defaultTv: Boolean, minRecentYear: Int = 0): List<TmdbSearchHit> =
        withContext(Dispatchers.IO) { fetchPagedHits(this@TmdbClient, path, page, defaultTv, minRecentYear) }

    suspend fun discoverMovieIds(genreId: Int, pages: Int): List<Int> =
        discoverIds(pages, this, "$API_BASE/discover/movie", genreId, false)

    suspend fun discoverTvIds(genreId: Int, pages: Int): List<Int> =
        discoverIds(pages, this, "$API_BASE/discover/tv", genreId, true)

    suspend fun search(query: String): List<TmdbSearchHit> = SearchHitsWork(query, this).invoke()

    /**
     * Same result as search.
     */
    suspend fun searchHits(query: String): List<TmdbSearchHit> = search(query)

    /**
     * These row id lists each read two pages of their endpoint through pagedResultIds.
     */
    suspend fun popularMovieIds(): List<Int> = pagedResultIds("movie/popular", 2, false)

    suspend fun popularTvIds(): List<Int> = pagedResultIds("tv/popular", 2, true)

    suspend fun trendingMovieIds(): List<Int> = pagedResultIds("trending/movie/week", 2, false)

    suspend fun trendingTvIds(): List<Int> = pagedResultIds("trending/tv/week", 2, true)

    suspend fun topRatedMovieIds(): List<Int> = pagedResultIds("movie/top_rated", 2, false)

    suspend fun topRatedTvIds(): List<Int> = pagedResultIds("tv/top_rated", 2, true)

    suspend fun blockbusterMovieIds(): List<Int> =
        pagedResultIds("discover/movie?sort_by=revenue.desc&vote_count.gte=800", 2, false)

    suspend fun acclaimedMovieIds(): List<Int> =
        pagedResultIds("discover/movie?sort_by=vote_average.desc&vote_count.gte=1800&vote_average.gte=7.4", 2, false)

    suspend fun acclaimedTvIds(): List<Int> =
        pagedResultIds("discover/tv?sort_by=vote_average.desc&vote_count.gte=500&vote_average.gte=7.7", 2, true)

    suspend fun hiddenGemMovieIds(): List<Int> =
        pagedResultIds("discover/movie?sort_by=vote_average.desc&vote_count.gte=150&vote_count.lte=1600&vote_average.gte=7.2", 2, false)

    suspend fun hiddenGemTvIds(): List<Int> =
        pagedResultIds("discover/tv?sort_by=vote_average.desc&vote_count.gte=80&vote_count.lte=600&vote_average.gte=7.4", 2, true)

    suspend fun bingeTvIds(): List<Int> =
        pagedResultIds("discover/tv?sort_by=vote_count.desc&vote_average.gte=7.4", 2, true)

    /** On the air first, then airing today, without repeats. */
    suspend fun airingTvIds(): List<Int> = coroutineScope { airingBatches(this@TmdbClient).flatten().distinct() }

    /** Released within the past year, newest first then most popular. */
    suspend fun latestMovieIds(): List<Int> = latestMovieBatches(daysAgo(365), daysAgo(0)).flatten().distinct()

    suspend fun latestTvIds(): List<Int> = latestTvBatches(daysAgo(365), daysAgo(0)).flatten().distinct()

    /** In cinemas and popular releases of the past 180 days, from last year on. */
    suspend fun newReleaseMovieIds(): List<Int> = coroutineScope {
        val since = daysAgo(180)
        val today = daysAgo(0)
        val paths = listOf(
            "movie/now_playing",
            "discover/movie?sort_by=popularity.desc&primary_release_date.gte=$since&primary_release_date.lte=$today&vote_count.gte=5",
        )
        // Passes the previous calendar year as the earliest release year. In 2025, for example,
        // that is 2024.
        movieIdsPerPath(paths, this@TmdbClient, Calendar.getInstance().get(Calendar.YEAR) - 1, since, today)
            .flatten().distinct()
    }

    /** New seasons first, then new shows of the past half year and year. */
    suspend fun newReleaseTvIds(): List<Int> = coroutineScope {
        // The windows are 60, 90, 180 and 365 days back, all ending today.
        newReleaseTvIdsBatches(this@TmdbClient, daysAgo(60), daysAgo(0), daysAgo(90), daysAgo(180), daysAgo(365))
            .flatten().distinct()
    }

    suspend fun fetchSeason(tmdbId: Int, seasonNum: Int, subjectId: String): SeasonItem? =
        withContext(Dispatchers.IO) { SeasonItemWork(this@TmdbClient, tmdbId, seasonNum, subjectId).invoke() }

    suspend fun tvEpisodeMeta(tmdbId: Int, seasonNumbers: Collection<Int>): Map<Pair<Int, Int>, TmdbEpisodeMeta> =
        withContext(Dispatchers.IO) { EpisodeMetaWork(tmdbId, seasonNumbers, this@TmdbClient).invoke() }

    suspend fun tvCast(tmdbId: Int): List<CastMember> = cast("tv", tmdbId)

    suspend fun movieCast(tmdbId: Int): List<CastMember> = cast("movie", tmdbId)

    /** Billed cast in credit order, at most 20. */
    private suspend fun cast(kind: String, tmdbId: Int): List<CastMember> = withContext(Dispatchers.IO) {
        // Non-positive ids return an empty list without a request; so does a response with no cast
        // array.
        if (tmdbId <= 0) return@withContext emptyList()
        val arr = getJson("$API_BASE/$kind/$tmdbId/credits")?.optJSONArray("cast") ?: return@withContext emptyList()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .sortedBy { it.optInt("order", Int.MAX_VALUE) }
            .mapNotNull { o ->
                val name = o.optString("name").trim()
                val id = o.optInt("id", 0)
                if (name.isBlank() || id <= 0) null
                else CastMember(
                    id = id.toString(),
                    name = name,
                    role = o.optString("character").trim(),
                    photoUrl = imageUrl(o.optString("profile_path"), "w185"),
                )
            }
            .take(20)
    }

    suspend fun imdbFor(tmdbId: Int, isTv: Boolean): String? =
        withContext(Dispatchers.IO) { imdbFor(tmdbId, isTv, this@TmdbClient) }

    /**
     * Locale.US keeps the decimal point: 7.456 gives "7.5", and 0.0 or a missing vote gives "".
     */
    private fun ratingText(vote: Double): String =
        if (vote > 0.0) String.format(Locale.US, "%.1f", vote) else ""

    /**
     * Uses the device's time zone. daysAgo(0) is today as yyyy-MM-dd. A new SimpleDateFormat is
     * made on each call because the class is not thread-safe.
     */
    private fun daysAgo(days: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -days)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
    }

    private companion object {
        const val TAG = "LumenTmdb"
        const val API_BASE = "https://api.themoviedb.org/3"
        const val IMAGE_BASE = "https://image.tmdb.org/t/p/"
        val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")
        val SPACES = Regex("\\s+")

        /**
         * For example, movie 550 maps to "m:550" and series 1399 to "t:1399", so a movie and a
         * series with the same id never collide.
         */
        fun snapshotKey(tmdbId: Int, isTv: Boolean): String = (if (isTv) "t:" else "m:") + tmdbId
    }
}
