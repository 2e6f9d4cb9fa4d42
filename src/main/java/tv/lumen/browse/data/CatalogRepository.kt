package tv.lumen.browse.data

import android.content.Context
import android.util.Log
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import kotlinx.coroutines.async
import tv.lumen.browse.LumenApplication
import tv.lumen.browse.core.IPv4FirstDns
import tv.lumen.browse.data.anivexa.AnivexaClient
import tv.lumen.browse.data.cineby.CinebyClient
import tv.lumen.browse.data.moviebox.MovieBoxClient
import tv.lumen.browse.data.moviesapi.MoviesApiClient
import tv.lumen.browse.data.catalog.HERO_CIRCLE_COUNT
import tv.lumen.browse.data.catalog.SourceCatalogClient
import tv.lumen.browse.data.catalog.pickHomeRows
import tv.lumen.browse.data.catalog.withoutSpotlightDupes
import tv.lumen.browse.data.playable.PlayableEpisodeResolver
import tv.lumen.browse.data.playable.VixSrcEpisodeIndex
import tv.lumen.browse.data.playable.VixSrcGapFill
import tv.lumen.browse.data.playable.episodeMapToCandidates
import tv.lumen.browse.data.tmdb.TmdbClient
import tv.lumen.browse.data.tmdb.tvSeasons
import tv.lumen.browse.data.vidrock.VidrockClient
import tv.lumen.browse.data.vidspark.VidsparkClient
import tv.lumen.browse.data.vidspark.VidsparkIndex
import tv.lumen.browse.data.vidup.VidUpClient
import tv.lumen.browse.data.vixsrc.VixSrcClient

/**
 * The app's one catalog store: pages per [Destination] built from [SourceCatalogClient], cached in
 * memory and through [CatalogDiskCache], the detail/art/quality caches the browse screens read
 * synchronously, and the playback and caption joins over the provider clients.
 */
object CatalogRepository {

    private const val TAG = "LumenCatalog"

    /** A network catalog older than this is refetched by [refreshFromNetworkIfStale]. */
    private const val StaleMs = 30 * 60 * 1000L

    val tmdbClient = TmdbClient()
    val sourceCatalog = SourceCatalogClient(tmdbClient)

    // Stream providers read by the playback and caption jobs.
    val vidspark = VidsparkClient()
    val vixsrc = VixSrcClient()
    internal val moviesApi = MoviesApiClient()
    val cineby = CinebyClient()
    val client = MovieBoxClient()
    val vidrock = VidrockClient()
    val vidup = VidUpClient()
    val anivexa = AnivexaClient()

    /** Caption downloads (OpenSubtitles). */
    val subHttp: OkHttpClient = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(14, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Built pages; read without the lock, replaced under [pageLock]. */
    val pages = ConcurrentHashMap<Destination, BrowsePage>()
    val pageLock = Mutex()
    private val catalogLock = Mutex()

    /** Application context, known once the app hydrated or warmed up; used to persist and for the indexes. */
    @Volatile
    var persistContext: Context? = null

    /** Catalog id to the last quality badge seen for it (disk cache, resolved badges). */
    val knownItemQualities = ConcurrentHashMap<String, String>()
    val castCache = ConcurrentHashMap<String, List<CastMember>>()
    private val detailCache = ConcurrentHashMap<String, CatalogItem>()
    private val heroBackdrops = ConcurrentHashMap<String, String>()
    private val heroBackdropFailures = ConcurrentHashMap.newKeySet<String>()
    private val posters = ConcurrentHashMap<String, String>()
    private val searchCache = ConcurrentHashMap<String, List<CatalogItem>>()
    private val genrePages = ConcurrentHashMap<String, BrowsePage>()

    /** The catalog as last loaded (disk or network), before the content filters. */
    @Volatile
    private var rawCatalog: HomeCatalog? = null

    @Volatile
    private var lastNetworkAt = 0L

    /** The application whose disk snapshot was loaded. */
    @Volatile
    private var hydratedFrom: Context? = null

    private var detailPrefetchJob: Job? = null

    /** True once a Home page is available (from disk or the warm-up). */
    @Volatile
    var warmedUp = false

    // ---- pages ----

    fun cachedPage(destination: Destination): BrowsePage? = pages[destination]

    suspend fun page(destination: Destination): BrowsePage {
        if (destination == Destination.MyList) {
            refreshLibraryPages()
            return pages[Destination.MyList] ?: BrowsePage()
        }
        if (destination == Destination.MyBoard) return BrowsePage()
        if (lastNetworkAt == 0L || pages[destination] == null) loadCatalog(force = false)
        return pages[destination] ?: BrowsePage()
    }

    /** Loads the disk snapshot once per application: pages, catalog and the qualities seen before. */
    suspend fun hydrateFromDisk(context: Context) {
        val app = context.applicationContext ?: context
        persistContext = app
        if (hydratedFrom === app) return
        val snapshot = withContext(Dispatchers.IO) {
            runCatching {
                CatalogDiskCache.loadPreviousQualities(app).forEach { (id, typed) ->
                    knownItemQualities.putIfAbsent(id, typed.second)
                }
                CatalogDiskCache.load(app)
            }.getOrNull()
        }
        pageLock.withLock {
            if (hydratedFrom === app) return
            hydratedFrom = app
            snapshot ?: return
            // Pages this launch already fetched from the network are kept.
            if (lastNetworkAt > 0L) return
            rawCatalog = snapshot.catalog
            pages[Destination.Home] = snapshot.home.respectingContentPrefs()
            pages[Destination.Search] = snapshot.home.respectingContentPrefs()
            pages[Destination.Movies] = snapshot.movies.respectingContentPrefs()
            pages[Destination.TvSeries] = snapshot.tv.respectingContentPrefs()
            pages[Destination.Genres] = genresPage(snapshot.catalog.respectingContentPrefs())
        }
        refreshLibraryPages()
        if (pages[Destination.Home]?.rows?.isNotEmpty() == true) warmedUp = true
    }

    suspend fun refreshFromNetworkIfStale() {
        if (System.currentTimeMillis() - lastNetworkAt < StaleMs) return
        loadCatalog(force = true)
    }

    /** A new launch: the catalog counts as stale until this launch fetched it. */
    suspend fun prepareLaunchCheck() {
        pageLock.withLock { lastNetworkAt = 0L }
    }

    /**
     * Puts the index's newest titles that the cached pages lack at the head of their New Releases
     * rows, then refreshes the index qualities of known titles and republishes the pages with them.
     */
    suspend fun refreshNewReleasesOnSplash(context: Context) {
        val app = context.applicationContext ?: context
        if (persistContext == null) persistContext = app
        val (latestMovies, latestTv) = runCatching { VidsparkIndex.fetchLatestHeadFast(app) }
            .getOrDefault(emptyList<Int>() to emptyList())
        val known = pages.values.flatMap { page -> page.rows.flatMap { it.allItems } }.map { it.id }.toHashSet()
        val (newMovies, newTv) = coroutineScope {
            fetchMissingItems(
                latestMovies.filter { it.toString() !in known }.take(12),
                latestTv.filter { it.toString() !in known }.take(12),
            )
        }
        pageLock.withLock {
            for ((destination, page) in pages.entries.toList()) {
                val fresh = when (destination) {
                    Destination.Movies -> newMovies
                    Destination.TvSeries -> newTv
                    else -> newMovies + newTv
                }.respectingContentPrefs()
                pages[destination] = page.copy(
                    rows = page.rows.map { row ->
                        if (fresh.isEmpty() || !row.id.startsWith("new-releases")) row
                        else row.copy(items = (fresh + row.items).distinctBy { it.id }, allItems = (fresh + row.allItems).distinctBy { it.id })
                    },
                ).withoutDocumentaries()
            }
        }
        refreshHomeIndex()
        pageLock.withLock {
            for ((destination, page) in pages.entries.toList()) {
                pages[destination] = page.copy(
                    spotlight = page.spotlight.map { withLiveQuality(it) },
                    rows = page.rows.map { row ->
                        row.copy(items = row.items.map { withLiveQuality(it) }, allItems = row.allItems.map { withLiveQuality(it) })
                    },
                ).withoutDocumentaries()
            }
        }
    }

    /** Loads the Home page and warms its images; [progress] gets (done, total) steps. */
    suspend fun warmUp(context: Context, progress: (Int, Int) -> Unit) {
        try {
            persistContext = context.applicationContext ?: context
            progress(0, 2)
            val home = Ref.ObjectRef<BrowsePage>()
            home.element = page(Destination.Home)
            progress(1, 2)
            prefetchHome(home, context)
            scope.launch(block = WarmUpHome(context, home))
            // The VixSrc indexes warm in the application's scope, a little after the first page.
            (context.applicationContext as? LumenApplication)?.let { app -> scope.launch(block = WarmUpIndexes(app, context)) }
            progress(2, 2)
        } finally {
            warmedUp = true
        }
    }

    suspend fun ensureHomeCatalog(): HomeCatalog =
        (rawCatalog ?: loadCatalog(force = false)).respectingContentPrefs()

    /** Fetches the catalog (once per staleness window unless forced), rebuilds and persists the pages. */
    private suspend fun loadCatalog(force: Boolean): HomeCatalog = catalogLock.withLock {
        val current = rawCatalog
        if (current != null && lastNetworkAt > 0L &&
            (!force || System.currentTimeMillis() - lastNetworkAt < StaleMs)
        ) return current
        val ctx = persistContext
        val fresh = sourceCatalog.homeCatalog(awaitIndex = { ctx?.let { VidsparkIndex.ensureReady(it) } })
        // An empty answer never replaces a usable catalog.
        if (fresh.sections.isEmpty() && fresh.spotlight.isEmpty()) return current ?: fresh
        (fresh.spotlight + fresh.sections.flatMap { it.allItems }).forEach { item ->
            if (item.quality.isNotBlank()) knownItemQualities[item.id] = item.quality
        }
        val (home, movies, tv) = publishPages(fresh)
        lastNetworkAt = System.currentTimeMillis()
        withContext(Dispatchers.IO) { persistCatalogToDisk(ctx, fresh, home, movies, tv) }
        fresh
    }

    /** Builds Home, Movies, Tv Series and Genres from [catalog] with the current filters and publishes them. */
    private suspend fun publishPages(catalog: HomeCatalog): Triple<BrowsePage, BrowsePage, BrowsePage> {
        val filtered = catalog.withoutDocumentaries().respectingContentPrefs().withoutEnglishDupes()
        val home = BrowsePage(
            spotlight = filtered.spotlight.ifEmpty {
                filtered.sections.flatMap { it.items.take(2) }.distinctBy { it.id }
            }.take(HERO_CIRCLE_COUNT),
            rows = pickHomeRows(filtered.sections),
        ).withoutSpotlightDupes()
        val movies = typedPage(filtered, SubjectTypeMovie, "-movies")
        val tv = typedPage(filtered, SubjectTypeTv, "-series")
        pageLock.withLock {
            rawCatalog = catalog
            pages[Destination.Home] = home
            pages[Destination.Search] = home
            pages[Destination.Movies] = movies
            pages[Destination.TvSeries] = tv
            pages[Destination.Genres] = genresPage(filtered)
        }
        searchCache.remove("")
        refreshLibraryPages()
        return Triple(home, movies, tv)
    }

    /** The catalog rows narrowed to one subject type; genre rows get the suffix that pages them by type. */
    private fun typedPage(catalog: HomeCatalog, subjectType: Int, suffix: String): BrowsePage {
        val rows = catalog.sections.mapNotNull { row ->
            val all = row.allItems.ifEmpty { row.items }.filter { it.subjectType == subjectType }
            if (all.isEmpty()) return@mapNotNull null
            val id = if (row.id.startsWith("genre-") && !row.id.endsWith("-movies") && !row.id.endsWith("-series")) {
                row.id + suffix
            } else {
                row.id
            }
            CatalogRow(id, row.title, all.take(30), all)
        }
        val spotlight = catalog.spotlight.filter { it.subjectType == subjectType }
            .ifEmpty { rows.flatMap { it.items.take(2) }.distinctBy { it.id } }
            .take(HERO_CIRCLE_COUNT)
        return BrowsePage(spotlight, rows).withoutSpotlightDupes()
    }

    /** One row per genre of the catalog (typed halves joined, as the anime rows come); the row titles are the genre chips. */
    private fun genresPage(catalog: HomeCatalog): BrowsePage = BrowsePage(
        rows = catalog.sections.filter { it.id.startsWith("genre-") && it.items.isNotEmpty() }
            .groupBy { it.id.removeSuffix("-movies").removeSuffix("-series") }
            .map { (id, rows) ->
                rows.singleOrNull()?.takeIf { it.id == id } ?: run {
                    val all = rows.flatMap { it.allItems.ifEmpty { it.items } }.distinctBy { it.id }
                    CatalogRow(id, id.removePrefix("genre-"), all.take(30), all)
                }
            },
    )

    /** Reapplies the content filters (the adult-content preference changed). */
    fun refreshContentFilters() {
        searchCache.clear()
        genrePages.clear()
        val catalog = rawCatalog ?: return
        scope.launch { publishPages(catalog) }
        refreshLibraryPages()
    }

    /** Rebuilds My list from the user library and the Continue Watching row on Home. */
    fun refreshLibraryPages() {
        val myList = UserLibrary.myListItems().respectingContentPrefs()
        pages[Destination.MyList] = if (myList.isEmpty()) BrowsePage() else BrowsePage(
            spotlight = myList.take(HERO_CIRCLE_COUNT),
            rows = listOf(CatalogRow("my_list", "My List", myList)),
        )
        if (pages[Destination.Home] == null) return
        val watching = UserLibrary.continueWatching().map { it.item }.distinctBy { it.id }
        pages.computeIfPresent(Destination.Home) { _, home ->
            val rows = home.rows.filter { it.id != "continue_watching" }
            home.copy(
                rows = if (watching.isEmpty()) rows else listOf(CatalogRow("continue_watching", "Continue Watching", watching)) + rows,
            )
        }
    }

    // ---- search ----

    fun cachedSearch(query: String): List<CatalogItem>? {
        val key = query.trim().lowercase()
        return searchCache[key] ?: if (key.isEmpty()) defaultSearchItems().ifEmpty { null } else null
    }

    /** Titles already in memory whose name holds [query], exact and prefix matches first. */
    fun instantSearch(query: String): List<CatalogItem> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return defaultSearchItems()
        return knownItems()
            .filter { it.title.lowercase().contains(q) }
            .sortedWith(InstantSearchComparator(q))
            .take(40)
    }

    suspend fun search(query: String): List<CatalogItem> {
        val key = query.trim().lowercase()
        if (key.isEmpty()) {
            if (pages[Destination.Home] == null) runCatching { loadCatalog(force = false) }
            return defaultSearchItems().also { if (it.isNotEmpty()) searchCache[""] = it }
        }
        searchCache[key]?.let { return it }
        val found = sourceCatalog.searchItems(query.trim()).respectingContentPrefs().withoutEnglishDupes()
        val results = found.ifEmpty { instantSearch(key) }
        if (found.isNotEmpty()) searchCache[key] = results
        return results
    }

    private fun defaultSearchItems(): List<CatalogItem> {
        val home = pages[Destination.Search] ?: pages[Destination.Home] ?: return emptyList()
        return (home.spotlight + home.rows.flatMap { it.items }).distinctBy { it.id }.take(60)
    }

    private fun knownItems(): List<CatalogItem> {
        val out = LinkedHashMap<String, CatalogItem>()
        pages.values.forEach { page ->
            (page.spotlight + page.rows.flatMap { it.allItems.ifEmpty { it.items } }).forEach { out.putIfAbsent(it.id, it) }
        }
        searchCache.values.forEach { list -> list.forEach { out.putIfAbsent(it.id, it) } }
        detailCache.values.forEach { out[it.id] = it }
        return out.values.filter { !it.isSeeAllCard() }
    }

    // ---- genres and See All ----

    suspend fun pageForGenre(genre: String): BrowsePage {
        genrePages[genre.lowercase()]?.let { return it }
        val page = loadGenrePage(genre)
        if (page.rows.isNotEmpty()) genrePages[genre.lowercase()] = page
        return page
    }

    suspend fun fetchGenrePage(genre: String, page: Int): List<CatalogItem> =
        sourceCatalog.pagedGenreItems(genre, page).respectingContentPrefs().withoutEnglishDupes()

    suspend fun fetchSeeAllPage(rowId: String, destination: Destination, page: Int): List<CatalogItem> =
        sourceCatalog.pagedRowItems(rowId, destination, page).respectingContentPrefs().withoutEnglishDupes()

    /** The fullest list known for [row]: the cached row of the same id, else the row's own items. */
    suspend fun itemsForSeeAll(row: CatalogRow): List<CatalogItem> {
        val cached = pages.values.asSequence().flatMap { it.rows.asSequence() }
            .filter { it.id == row.id }
            .maxByOrNull { it.allItems.size }
        val all = listOfNotNull(cached, row).maxByOrNull { it.allItems.size } ?: row
        return all.allItems.ifEmpty { all.items }.respectingContentPrefs()
    }

    // ---- details ----

    fun cachedDetail(id: String): CatalogItem? = detailCache[id]

    /** The item with its full TMDB details; the same instance when nothing could be fetched. */
    suspend fun enrich(item: CatalogItem): CatalogItem {
        detailCache[item.id]?.takeIf { it.detailed && it.synopsis.isNotBlank() }?.let { return it }
        val tmdb = item.id.toIntOrNull() ?: return item
        val full = sourceCatalog.itemFor(tmdb, item.isTv, requireCatalog = false) ?: return item
        val merged = full.copy(
            quality = full.quality.ifBlank { item.quality },
            posterUrl = full.posterUrl.ifBlank { item.posterUrl },
            backdropUrl = full.backdropUrl.ifBlank { item.backdropUrl },
            slug = item.slug,
            subjectId = item.subjectId,
            detailed = true,
        )
        detailCache[item.id] = merged
        if (merged.backdropUrl.isNotBlank()) heroBackdrops.putIfAbsent(item.id, merged.backdropUrl)
        if (merged.posterUrl.isNotBlank()) posters.putIfAbsent(item.id, merged.posterUrl)
        return merged
    }

    suspend fun enrichFirstSpotlight(page: BrowsePage): BrowsePage {
        val first = page.spotlight.firstOrNull() ?: return page
        val enriched = enrich(first)
        if (enriched === first) return page
        return page.copy(spotlight = listOf(enriched) + page.spotlight.drop(1))
    }

    suspend fun titleCast(item: CatalogItem): List<CastMember> {
        castCache[item.id]?.takeIf { it.isNotEmpty() }?.let { return it }
        val tmdb = item.id.toIntOrNull() ?: return emptyList()
        val cast = if (item.isTv) tmdbClient.tvCast(tmdb) else tmdbClient.movieCast(tmdb)
        if (cast.isNotEmpty()) castCache[item.id] = cast
        return cast
    }

    suspend fun titleExtras(item: CatalogItem): TitleExtras {
        val resolved = detailCache[item.id] ?: item
        val tmdb = resolved.id.toIntOrNull() ?: return TitleExtras()
        val (cast, seasons) = coroutineScope { loadTitleExtras(resolved, tmdb) }
        if (cast.isNotEmpty()) castCache[resolved.id] = cast
        val progress = UserLibrary.progressFor(resolved.id)
        return TitleExtras(
            cast = cast,
            seasons = seasons,
            resumeSeconds = progress?.positionSeconds?.takeIf { it > 0 },
            durationSeconds = progress?.durationMs?.div(1000)?.toInt()?.takeIf { it > 0 }
                ?: StreamDurationCheck.parseRuntimeSeconds(resolved.runtime),
        )
    }

    /** TMDB's seasons, with the episodes the VixSrc index knows filled into the gaps. */
    suspend fun loadEpisodeSeasons(item: CatalogItem): List<SeasonItem> {
        val tmdb = item.id.toIntOrNull() ?: return emptyList()
        val subjectId = item.subjectId.ifBlank { item.id }
        val seasons = tmdbClient.tvSeasons(tmdb, subjectId)
        persistContext?.let { ctx -> withTimeoutOrNull(3000L) { runCatching { ensureEpisodeIndexReady(ctx) } } }
        val slots = VixSrcEpisodeIndex.slotsFor(tmdb).orEmpty()
        if (seasons.isNotEmpty()) return VixSrcGapFill.merge(subjectId, seasons, slots) { _, _ -> null }
        // Without TMDB seasons, the index's slots are probed for the episodes that play.
        return PlayableEpisodeResolver(vixsrc, client).resolve(item, episodeMapToCandidates(slots.associateWith { true }), tmdb)
    }

    // ---- quality, posters, backdrops ----

    /** The badge the title index gives right now, or "" when it has none. */
    fun liveQualityFor(item: CatalogItem): String {
        val tmdb = item.id.toIntOrNull() ?: return ""
        return VidsparkIndex.lumenBadge(tmdb)
    }

    private fun withLiveQuality(item: CatalogItem): CatalogItem {
        val live = liveQualityFor(item)
        return if (live.isNotBlank() && live != item.quality) item.copy(quality = live) else item
    }

    suspend fun resolveQualityBadge(item: CatalogItem): String {
        val live = liveQualityFor(item)
        val badge = live.ifBlank {
            val tmdb = item.id.toIntOrNull()
            if (tmdb == null) item.quality else VidsparkIndex.badgeFor(tmdb, item.isTv).ifBlank { item.quality }
        }
        if (badge.isNotBlank()) knownItemQualities[item.id] = badge
        return badge
    }

    fun cachedPoster(id: String): String? = posters[id]

    suspend fun resolvePoster(item: CatalogItem): String? {
        posters[item.id]?.takeIf { it != item.posterUrl }?.let { return it }
        val tmdb = item.id.toIntOrNull() ?: return null
        val url = tmdbClient.snapshot(tmdb, item.isTv)?.posterUrl?.takeIf { it.isNotBlank() } ?: return null
        posters[item.id] = url
        return url
    }

    fun cachedHeroBackdrop(id: String): String? = heroBackdrops[id]

    fun clearHeroBackdropFailure(id: String) {
        heroBackdropFailures.remove(id)
    }

    /** Backdrop for the hero: the cached one, the item's own, or TMDB's; a failed id is not retried until cleared. */
    suspend fun resolveHeroBackdrop(item: CatalogItem): String? {
        heroBackdrops[item.id]?.let { return it }
        if (item.backdropUrl.isNotBlank()) {
            heroBackdrops[item.id] = item.backdropUrl
            return item.backdropUrl
        }
        if (item.id in heroBackdropFailures) return null
        val tmdb = item.id.toIntOrNull()
        val url = tmdb?.let { runCatching { tmdbClient.snapshot(it, item.isTv) }.getOrNull()?.backdropUrl }
        if (url.isNullOrBlank()) {
            heroBackdropFailures.add(item.id)
            return null
        }
        heroBackdrops[item.id] = url
        return url
    }

    // ---- image prefetch ----

    suspend fun prefetchCritical(context: Context, page: BrowsePage) {
        coroutineScope { this.prefetchCritical(context, page) }
    }

    suspend fun prefetchPageSoft(context: Context, page: BrowsePage) {
        coroutineScope { this.prefetchDestination(context, page) }
    }

    fun enqueueCircle(context: Context, loader: ImageLoader, url: String) {
        if (url.isBlank()) return
        val circle = ImageUrls.circle(url)
        loader.enqueue(
            ImageRequest.Builder(context).data(circle).size(ImageCacheKeys.CircleW, ImageCacheKeys.CircleH)
                .memoryCacheKey(ImageCacheKeys.circle(circle)).diskCacheKey(ImageCacheKeys.circle(circle)).build(),
        )
    }

    fun enqueuePoster(context: Context, loader: ImageLoader, url: String) {
        if (url.isBlank()) return
        val poster = ImageUrls.poster(url)
        loader.enqueue(
            ImageRequest.Builder(context).data(poster).size(ImageCacheKeys.PosterW, ImageCacheKeys.PosterH)
                .memoryCacheKey(ImageCacheKeys.poster(poster)).diskCacheKey(ImageCacheKeys.poster(poster)).build(),
        )
    }

    fun prefetchBackdrop(context: Context, url: String) {
        if (url.isBlank()) return
        val backdrop = ImageUrls.backdrop(url)
        SingletonImageLoader.get(context).enqueue(
            ImageRequest.Builder(context).data(backdrop).size(ImageCacheKeys.BackdropW, ImageCacheKeys.BackdropH)
                .memoryCacheKey(ImageCacheKeys.backdrop(backdrop)).diskCacheKey(ImageCacheKeys.backdrop(backdrop)).build(),
        )
    }

    fun prefetchRow(context: Context, row: CatalogRow) {
        val loader = SingletonImageLoader.get(context)
        row.items.take(20).forEach { enqueuePoster(context, loader, it.posterUrl) }
    }

    /** Posters of the focused row and its neighbours (one above, two below). */
    fun prefetchRows(context: Context, rows: List<CatalogRow>, focusedIndex: Int) {
        if (rows.isEmpty()) return
        val from = (focusedIndex - 1).coerceAtLeast(0)
        val to = (focusedIndex + 2).coerceAtMost(rows.lastIndex)
        for (i in from..to) prefetchRow(context, rows[i])
    }

    /** Warms the details of the given rows in the background; a newer call replaces the older one. */
    fun prefetchRowDetails(context: Context, rows: List<CatalogRow?>) {
        if (persistContext == null) persistContext = context.applicationContext
        val targets = rows.filterNotNull()
        detailPrefetchJob?.cancel()
        detailPrefetchJob = scope.launch { this.prefetchRowDetails(targets) }
    }

    /** Backdrops of the focused card and the next two in [row]. */
    fun prefetchRowBackdrops(context: Context, row: CatalogRow?, index: Int) {
        val items = row?.items?.drop(index.coerceAtLeast(0))?.take(3).orEmpty().filter { !it.isSeeAllCard() }
        if (items.isNotEmpty()) prefetchHeroBackdrops(context, items)
    }

    fun prefetchHeroBackdrops(context: Context, items: List<CatalogItem>) {
        val app = context.applicationContext ?: context
        scope.launch {
            items.forEach { item ->
                val url = runCatching { resolveHeroBackdrop(item) }.getOrNull()
                if (!url.isNullOrBlank()) prefetchBackdrop(app, url)
            }
        }
    }

    // ---- playback ----

    /** One provider's sources after the duration and language probes. */
    data class EvaluatedPlaybackCandidate(
        val provider: String,
        val sources: List<PlaybackSource>,
        val durationSeconds: Int,
        val durationOk: Boolean,
        val languageOk: Boolean,
    )

    /**
     * Resolves what to play: anime titles through the anime engine first; otherwise every provider
     * in parallel, each probed for duration and language, the best candidate's sources as the menu
     * and the other candidates' as failover, with the title's captions.
     */
    suspend fun resolvePlayback(request: PlaybackRequest): PlaybackState = coroutineScope {
        val resolved = runCatching { enrich(request.item) }.getOrDefault(request.item)
        val tmdb = resolved.id.toIntOrNull()
        val isTv = resolved.isTv || request.isEpisode
        val se = if (isTv) request.season.coerceAtLeast(1) else 0
        val ep = if (isTv) request.episode.coerceAtLeast(1) else 0
        val captionsJob = async {
            if (tmdb == null) emptyList() else runCatching { captionDeferred(resolved, tmdb, se, ep, isTv) }.getOrDefault(emptyList())
        }
        if (resolved.isAnime) {
            val anime = runCatching {
                anivexa.playSources(
                    resolved.title,
                    resolved.year,
                    se,
                    ep,
                    // A request left at the default follows the audio last chosen for this title.
                    if (request.animeAudio == AnimeAudioSub) AnimeAudioPrefs.load(resolved.id) else request.animeAudio,
                    tmdb,
                    request.animeProvider ?: AnimeAudioPrefs.loadProvider(resolved.id),
                )
            }.onFailure { if (it is CancellationException) throw it; Log.e(TAG, "anivexa failed for ${resolved.title}", it) }.getOrNull()
            if (anime != null && anime.sources.isNotEmpty()) {
                val animeSources = anime.sources
                return@coroutineScope PlaybackState.Ready(
                    sources = animeSources,
                    defaultIndex = animeSources.indices.maxWithOrNull(AnimeSourceHeightComparator(animeSources)) ?: 0,
                    captions = deduplicateAndSortCaptions(anime.captions + captionsJob.await()),
                    failoverSources = anime.failoverSources,
                    thumbnailsVtt = anime.thumbnailsVtt,
                    originalLanguage = resolved.originalLanguage,
                )
            }
        }
        val expectedJob = async { expectedDurationSeconds(resolved, tmdb, se, ep, isTv) }
        val spark = Ref.ObjectRef<List<PlaybackSource>>().apply { element = emptyList() }
        val moviesApiRef = Ref.ObjectRef<List<PlaybackSource>>().apply { element = emptyList() }
        val cinebyRef = Ref.ObjectRef<List<PlaybackSource>>().apply { element = emptyList() }
        val rock = Ref.ObjectRef<List<PlaybackSource>>().apply { element = emptyList() }
        val vix = Ref.ObjectRef<List<PlaybackSource>>().apply { element = emptyList() }
        val movieBox = Ref.ObjectRef<List<PlaybackSource>>().apply { element = emptyList() }
        val expectedLanguage = "en"
        resolvePlaybackSources(
            expectedLanguage, spark, moviesApiRef, cinebyRef, rock, vix, movieBox,
            tmdb, se, ep, resolved, request.season, request.episode,
        )
        val candidates = listOf(
            ProviderVidspark to spark.element,
            ProviderMoviesApi to moviesApiRef.element,
            ProviderCineby to cinebyRef.element,
            ProviderVidrock to rock.element,
            ProviderVixSrc to vix.element,
            ProviderMovieBox to movieBox.element,
        ).filter { it.second.isNotEmpty() }
        if (candidates.isEmpty()) {
            captionsJob.cancel()
            return@coroutineScope PlaybackState.Failed("No playable source found.")
        }
        val expected = expectedJob.await()
        val checkDuration = expected >= StreamDurationCheck.MIN_EXPECTED_SECONDS
        val evaluated = evaluateCandidates(candidates, 0, false, 0, false, checkDuration, expectedLanguage, expected)
        val ordered = orderCandidates(evaluated, checkDuration)
        val primary = ordered.first()
        val menu = primary.sources.withoutDuplicateQualities()
        val failover = ordered.drop(1).flatMap { it.sources }
        PlaybackState.Ready(
            sources = menu,
            defaultIndex = menu.indices.maxWithOrNull(MenuSourceHeightComparator(menu)) ?: 0,
            captions = captionsJob.await(),
            failoverSources = failover,
            originalLanguage = resolved.originalLanguage,
        )
    }

    /**
     * Candidates whose duration and language both check out come first; within each group the
     * tallest source, then the preferred provider, then a probed duration rank higher.
     */
    internal fun orderCandidates(
        evaluated: List<EvaluatedPlaybackCandidate>,
        checkDuration: Boolean,
    ): List<EvaluatedPlaybackCandidate> {
        val byRank = CandidateDurationTieBreak(CandidateProviderTieBreak(CandidateMaxHeightComparator()), checkDuration)
        val (fit, rest) = evaluated.partition { it.durationOk && it.languageOk }
        return fit.sortedWith(byRank).asReversed() + rest.sortedWith(byRank).asReversed()
    }

    /** Expected length in seconds: TMDB's episode runtime for series, the title's runtime for movies; 0 when unknown. */
    private suspend fun expectedDurationSeconds(item: CatalogItem, tmdb: Int?, se: Int, ep: Int, isTv: Boolean): Int {
        if (tmdb == null) return 0
        if (isTv) return runCatching { episodeRuntimeMin(tmdb, se, ep) }.getOrDefault(0) * 60
        val known = StreamDurationCheck.parseRuntimeSeconds(item.runtime)
        if (known > 0) return known
        return StreamDurationCheck.parseRuntimeSeconds(runCatching { TmdbRuntimeLookup(tmdb).run() }.getOrDefault(""))
    }

    /**
     * All captions for the title, from the providers and OpenSubtitles, deduplicated, English first.
     */
    suspend fun resolveAllCaptions(
        item: CatalogItem,
        tmdb: Int,
        se: Int,
        ep: Int,
        isTv: Boolean,
    ): List<Caption> = coroutineScope {
        deduplicateAndSortCaptions(fetchAllCaptions(tmdb, se, ep, item, isTv))
    }


    /** One caption per file url (blank urls dropped), English first, then by label. */
    fun deduplicateAndSortCaptions(captions: List<Caption>): List<Caption> {
        val seenUrls = HashSet<String>()
        val unique = captions.filter { caption -> caption.url.isNotBlank() && seenUrls.add(caption.url) }
        return unique.sortedWith(CaptionLabelTieBreakComparator(CaptionEnglishFirstComparator()))
    }

    /** The caption's language as a lowercase English name ("en", "eng" and "English" give "english"). */
    fun normalizeCaptionLanguage(caption: Caption): String {
        val raw = caption.language.ifBlank { caption.label }.trim().lowercase()
        val code = StreamLanguageCheck.normalizeLang(raw)
        return when {
            code == "en" || raw.startsWith("english") -> "english"
            code.length == 2 -> java.util.Locale(code).getDisplayLanguage(java.util.Locale.ENGLISH).lowercase().ifBlank { raw }
            else -> raw
        }
    }
}
