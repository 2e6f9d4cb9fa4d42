/*
 * Turns TMDB discover and search results into catalog items and rows, admitting titles only when
 * the VidsparkIndex allows them, or, on the snapshot paths, when they look like anime. Items come
 * from buildItem, which fetches a snapshot through snapshotFor and then picks a quality badge
 * through resolveBadge. Genre rows fetch movie and TV discover ids, clip them to the index allow
 * sets, build both sides concurrently and interleave them. Search first filters hits by the index,
 * or verifies each hit when too few pass, and then applies a loose title match. Callers that need
 * a loaded index pass awaitIndex so it runs before the allow sets are read.
 */
package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.Destination
import tv.lumen.browse.data.HomeCatalog
import tv.lumen.browse.data.SubjectTypeMovie
import tv.lumen.browse.data.SubjectTypeTv
import tv.lumen.browse.data.isAnime
import tv.lumen.browse.data.tmdb.TmdbClient
import tv.lumen.browse.data.tmdb.TmdbSearchHit
import tv.lumen.browse.data.tmdb.TmdbSnapshot
import tv.lumen.browse.data.vidspark.VidsparkIndex
import tv.lumen.browse.data.withoutDocumentaries

/**
 * Builds catalog rows and items from TMDB metadata, gated by the [VidsparkIndex] title index.
 */
class SourceCatalogClient(
    internal val tmdb: TmdbClient = TmdbClient(),
) {
    /** Limits concurrent detail lookups while building items. */
    internal val detailGate = Semaphore(32)
    /**
     * Kept separate from detailGate so that a build already holding a detail permit can still take
     * a badge permit inside resolveBadge; with one shared semaphore of 32, 32 such holders could
     * wait on each other forever.
     */
    private val badgeGate = Semaphore(32)

    /**
     * Delegates to the buildItems extension, so order and filtering follow that function.
     */
    suspend fun buildItemsByIds(ids: List<Int>, isTv: Boolean): List<CatalogItem> = buildItems(ids, isTv)

    suspend fun homeCatalog(
        awaitIndex: suspend () -> Unit = {},
        lean: Boolean = false,
    ): HomeCatalog = withContext(Dispatchers.IO) {
        // Runs before the allow sets are read, so the sets reflect the loaded index; the typed
        // shelves below get a no-op because the wait is already done.
        awaitIndex()
        val movieAllow = VidsparkIndex.movieIds()
        val tvAllow = VidsparkIndex.tvIds()
        // The typed shelves and the spotlight (homeCatalogBody) build beside the genre rows.
        val typed = async { loadHomeCatalog(awaitIndex = {}, lean = lean) }
        // Every browse genre builds concurrently; a CancellationException is rethrown so
        // cancelling homeCatalog stops the siblings, while any other discover failure just leaves
        // that side empty.
        val rows = coroutineScope {
            BrowseGenreSpecs.map { spec ->
                async {
                    val movieIds = runCatching { tmdb.discoverMovieIds(spec.movieGenreId, 4) }
                        .getOrElse { if (it is CancellationException) throw it else emptyList() }
                    val tvIds = runCatching { tmdb.discoverTvIds(spec.tvGenreId, 4) }
                        .getOrElse { if (it is CancellationException) throw it else emptyList() }
                    // Each side is clipped to 80 allowed ids; genreRow then builds at most 30 of
                    // each, and returns null when fewer than four items remain, which
                    // filterNotNull drops.
                    genreRow(spec, clipToAllow(movieIds, movieAllow, 80), clipToAllow(tvIds, tvAllow, 80))
                }
            }.awaitAll().filterNotNull()
        }
        val home = typed.await()
        // Typed sections come first and genre rows follow; lean mode also skips the anime rows and
        // their extra discover calls.
        HomeCatalog(spotlight = home.spotlight, sections = home.sections + if (lean) rows else rows + animeGenreRows())
    }

    /**
     * With requireCatalog false, snapshotFor still runs the index verification, but any title TMDB
     * returns a snapshot for is kept.
     */
    suspend fun itemFor(tmdbId: Int, isTv: Boolean, requireCatalog: Boolean = true): CatalogItem? =
        buildItem(tmdbId, isTv, requireCatalog)

    suspend fun searchItems(query: String): List<CatalogItem> = withContext(Dispatchers.IO) {
        // A blank query returns before any network call.
        if (query.isBlank()) return@withContext emptyList<CatalogItem>()
        // A failed search yields an empty list rather than an error.
        val hits = runCatching { tmdb.search(query) }.getOrDefault(emptyList())
        // Filters in this order: index or verification, then title match, then mapping; the
        // onSpark flag is read after any verification has run.
        filterAllowedHits(hits)
            .filter { titleMatchesQuery(query, it.title) }
            .map { toSearchCatalogItem(it, VidsparkIndex.allows(it.tmdbId, it.isTv)) }
    }

    private fun titleMatchesQuery(query: String, title: String): Boolean {
        val q = query.trim().lowercase()
        val normalized = title.trim().lowercase()
        // A query or title that is empty after trimming never matches.
        if (q.isEmpty() || normalized.isEmpty()) return false
        if (normalized.contains(q)) return true
        // Allow punctuation/spacing differences ("co host" vs "Co-Hosts")
        val qSpace = q.replace(Regex("[^a-z0-9\\s]"), " ")
        val tSpace = normalized.replace(Regex("[^a-z0-9\\s]"), " ")
        if (qSpace.isNotBlank() && tSpace.contains(qSpace.trim())) return true
        val words = qSpace.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return false
        // Each word is a substring test in any order, so "spider man home" matches "Spider-Man: No
        // Way Home", and "man" would also match "woman".
        return words.all { tSpace.contains(it) }
    }

    internal fun toSearchCatalogItem(hit: TmdbSearchHit, onSpark: Boolean): CatalogItem {
        // Uses the indexed badge first; without one, series and titles the index allows show "HD",
        // and other titles get an empty badge.
        val badge = VidsparkIndex.lumenBadge(hit.tmdbId).ifBlank {
            if (hit.isTv || onSpark) "HD" else ""
        }
        return CatalogItem(
            id = catalogIdFor(hit.tmdbId),
            title = hit.title,
            rating = hit.rating,
            runtime = "",
            year = hit.year,
            genres = hit.genreLabel(),
            synopsis = hit.synopsis,
            quality = badge,
            posterUrl = hit.posterUrl,
            backdropUrl = hit.backdropUrl,
            // 2 = series, 1 = movie
            subjectType = if (hit.isTv) SubjectTypeTv else SubjectTypeMovie,
            detailed = false,
        )
    }

    /**
     * The page-first argument order cannot match this member's signature, so the call resolves to
     * the extension overload and does not recurse.
     */
    suspend fun pagedRowItems(rowId: String, destination: Destination, page: Int): List<CatalogItem> =
        withContext(Dispatchers.IO) {
            // The paged row rules stand in the extension (SourceCatalogClientPagedRowItems.kt).
            pagedRowItems(page, rowId, destination)
        }

    /** Genre rows only; the full paged rows are [pagedRowItems]. */
    private suspend fun genreRowItems(rowId: String, destination: Destination, page: Int): List<CatalogItem> =
        withContext(Dispatchers.IO) {
            // removePrefix returns the same string when the prefix is absent; "genre-Horror"
            // yields "Horror", while any other row id yields an empty list.
            val genreName = rowId.removePrefix("genre-")
            if (genreName == rowId) return@withContext emptyList<CatalogItem>()
            // Here page is passed on as the number of discover pages to fetch.
            genreItemsByDiscover(genreName, page)
        }

    /**
     * Keeps hits already allowed by the index; when too few remain, verifies every hit against the
     * source instead.
     */
    private suspend fun filterAllowedHits(hits: List<TmdbSearchHit>): List<TmdbSearchHit> {
        if (hits.isEmpty()) return emptyList()
        val allowed = hits.filter { VidsparkIndex.allows(it.tmdbId, it.isTv) }
        // Verification runs when fewer than 8 hits are allowed and either the movie index holds
        // under 900 ids or fewer than 4 hits are allowed; for example, 6 allowed with 1200 movie
        // ids keeps those 6, but 3 allowed verifies every hit.
        if (allowed.size < 8 && (VidsparkIndex.movieIds().size < 900 || allowed.size < 4)) {
            return coroutineScope {
                // Starts one verification per hit with no concurrency bound; awaitAll keeps the
                // hits in their original order.
                hits.map { hit ->
                    async { hit.takeIf { VidsparkIndex.verifyAndAllow(hit.tmdbId, hit.isTv) } }
                }.awaitAll().filterNotNull()
            }
        }
        return allowed
    }

    suspend fun pagedGenreItems(
        genreName: String,
        page: Int,
        moviesOnly: Boolean = false,
        tvOnly: Boolean = false,
    ): List<CatalogItem> = withContext(Dispatchers.IO) {
        // The genre paging rules stand in the extension (PagedGenreItems.kt).
        pagedGenreItems(page, genreName, tvOnly, moviesOnly)
    }

    /** The first [page] discover pages of a genre at once; the paged genre rows are [pagedGenreItems]. */
    private suspend fun genreItemsByDiscover(
        genreName: String,
        page: Int,
        moviesOnly: Boolean = false,
        tvOnly: Boolean = false,
    ): List<CatalogItem> = withContext(Dispatchers.IO) {
        // The lookup is by lowercase title, so aliases resolve too; an unknown genre returns an
        // empty list.
        val spec = GenreSpecsByTitle[genreName.lowercase()] ?: return@withContext emptyList<CatalogItem>()
        // moviesOnly and tvOnly each skip one side; setting both leaves nothing to build.
        val movieIds = if (tvOnly) {
            emptyList()
        } else {
            runCatching { tmdb.discoverMovieIds(spec.movieGenreId, page) }.getOrDefault(emptyList())
        }
        val tvIds = if (moviesOnly) {
            emptyList()
        } else {
            runCatching { tmdb.discoverTvIds(spec.tvGenreId, page) }.getOrDefault(emptyList())
        }
        // Detail builds go through detailGate, at most 80 per side.
        val movies = buildItemsWithDetails(clipToAllow(movieIds, VidsparkIndex.movieIds(), 80), false)
        val series = buildItemsWithDetails(clipToAllow(tvIds, VidsparkIndex.tvIds(), 80), true)
        // Movies lead the interleave; duplicates are removed after interleaving, keeping the first
        // occurrence.
        interleaveCatalogItems(movies, series).distinctBy { it.id }.withoutDocumentaries()
    }

    /** Alternates entries from both lists, then appends the rest of the longer one. */
    internal fun interleaveHits(movies: List<TmdbSearchHit>, list: List<TmdbSearchHit>): List<TmdbSearchHit> {
        // When one list is empty, the other is returned as it is, with no copy; [m1,m2,m3] and
        // [t1] give m1,t1,m2,m3.
        if (movies.isEmpty()) return list
        if (list.isEmpty()) return movies
        val out = ArrayList<TmdbSearchHit>(movies.size + list.size)
        val max = maxOf(movies.size, list.size)
        for (i in 0 until max) {
            if (i < movies.size) out.add(movies[i])
            if (i < list.size) out.add(list[i])
        }
        return out
    }

    /** All items of the genre's rows, without duplicates. */
    suspend fun genrePage(genreName: String): List<CatalogItem> = withContext(Dispatchers.IO) {
        // Flattens allItems from each row, so a title shown in several rows appears once, at its
        // first position.
        genrePageRows(genreName).flatMap { it.allItems }.distinctBy { it.id }
    }

    /** One interleaved row per genre; the genre page rows are the extension genrePageRows. */
    private suspend fun genreSingleRow(genreName: String): List<CatalogRow> = withContext(Dispatchers.IO) {
        // "Anime", in any case, routes to the anime rows instead of a spec lookup.
        if (genreName.equals("Anime", ignoreCase = true)) return@withContext animeGenreRows()
        val spec = GenreSpecsByTitle[genreName.lowercase()] ?: return@withContext emptyList<CatalogRow>()
        val movieIds = runCatching { tmdb.discoverMovieIds(spec.movieGenreId, 4) }.getOrDefault(emptyList())
        val tvIds = runCatching { tmdb.discoverTvIds(spec.tvGenreId, 4) }.getOrDefault(emptyList())
        // A genre that yields fewer than four items gives an empty list here.
        listOfNotNull(
            genreRow(
                spec,
                clipToAllow(movieIds, VidsparkIndex.movieIds(), 80),
                clipToAllow(tvIds, VidsparkIndex.tvIds(), 80),
            ),
        )
    }

    /** Anime movie and series rows built from the animation discover lists. */
    internal suspend fun animeGenreRows(): List<CatalogRow> {
        val movieAllow = VidsparkIndex.movieIds()
        val tvAllow = VidsparkIndex.tvIds()
        // 16 is the discover genre id that BrowseGenreSpecs uses for Animation; ids are filtered
        // by the allow set and then cut to 80.
        val movieIds = runCatching { tmdb.discoverMovieIds(16, 4) }
            .getOrDefault(emptyList())
            .filter { it in movieAllow }
            .take(80)
        val tvIds = runCatching { tmdb.discoverTvIds(16, 4) }
            .getOrDefault(emptyList())
            .filter { it in tvAllow }
            .take(80)
        // Documentaries are removed first, and only items flagged isAnime remain.
        val movies = buildItems(movieIds, false).withoutDocumentaries().filter { it.isAnime }
        val series = buildItems(tvIds, true).withoutDocumentaries().filter { it.isAnime }
        return buildList {
            // Each row shows its first ROW_CARD_COUNT items as cards and keeps the full list for
            // expansion.
            if (movies.isNotEmpty()) add(CatalogRow("genre-Anime-movies", "Movies", movies.take(ROW_CARD_COUNT), movies))
            if (series.isNotEmpty()) add(CatalogRow("genre-Anime-series", "TV Series", series.take(ROW_CARD_COUNT), series))
        }
    }

    /** Returns null when fewer than four titles are left for the genre. */
    private suspend fun genreRow(
        spec: GenreSpec,
        movieIds: List<Int>,
        tvIds: List<Int>,
        limit: Int = 30,
    ): CatalogRow? = coroutineScope {
        // limit is applied before building, so at most 2 × limit items are fetched; both sides
        // build concurrently.
        val movieItemsJob = async { buildItems(movieIds.take(limit), false) }
        val tvItemsJob = async { buildItems(tvIds.take(limit), true) }
        val movies = movieItemsJob.await()
        val series = tvItemsJob.await()
        val items = interleaveCatalogItems(movies, series).distinctBy { it.id }.withoutDocumentaries()
        // For example, 2 movies and 1 series interleave to 3 items, so no row is made.
        if (items.size < 4) return@coroutineScope null
        // The visible slice is the first limit items of the interleaved list, while allItems keeps
        // every item.
        CatalogRow("genre-" + spec.id, spec.title, items.take(limit), items)
    }

    /** Alternates entries from both lists, then appends the rest of the longer one. */
    private fun interleaveCatalogItems(
        movies: List<CatalogItem>,
        list: List<CatalogItem>,
    ): List<CatalogItem> {
        if (movies.isEmpty()) return list
        if (list.isEmpty()) return movies
        val out = ArrayList<CatalogItem>(movies.size + list.size)
        val max = maxOf(movies.size, list.size)
        for (i in 0 until max) {
            if (i < movies.size) out.add(movies[i])
            if (i < list.size) out.add(list[i])
        }
        return out
    }

    /**
     * Builds items from detail snapshots in parallel, bounded by [detailGate]; titles that cannot be
     * resolved are dropped. The catalog builds through the extension buildItems (list snapshots first).
     */
    private suspend fun buildItemsWithDetails(
        ids: Collection<Int>,
        isTv: Boolean,
    ): List<CatalogItem> = coroutineScope {
        // Each build holds a detailGate permit; the results follow the order of ids, and titles
        // that cannot be resolved are dropped.
        ids.map { id ->
            async { detailGate.withPermit { buildItem(id, isTv, true) } }
        }.awaitAll().filterNotNull()
    }

    /** Keeps the allowed ids in their original order, without duplicates, up to [limit]. */
    internal fun clipToAllow(ids: List<Int>, allow: Set<Int>, limit: Int): List<Int> {
        // An empty allow set yields no ids at all, so rows stay empty until the index has entries.
        if (allow.isEmpty() || limit <= 0) return emptyList()
        val out = LinkedHashSet<Int>(limit)
        for (id in ids) {
            if (id in allow) out.add(id)
            // The size check runs after the add, so the output holds exactly limit ids when enough
            // exist; [5,3,5,9] with allow {3,5,9} and limit 2 gives [5,3].
            if (out.size >= limit) break
        }
        return out.toList()
    }

    private suspend fun buildItem(tmdbId: Int, isTv: Boolean, requireCatalog: Boolean): CatalogItem? {
        val snapshot = snapshotFor(tmdbId, isTv, requireCatalog) ?: return null
        // The badge is resolved only after a snapshot exists, so rejected titles cost no badge
        // lookup.
        return snapshot.toCatalogItem(resolveBadge(tmdbId, isTv))
    }

    internal suspend fun fastSnapshotFor(tmdbId: Int, isTv: Boolean, requireCatalog: Boolean): TmdbSnapshot? {
        // Same admission rule as snapshotFor but uses tmdb.fastSnapshot; the index check runs
        // before the fetch, so verification happens even when no snapshot comes back.
        val allowed = if (requireCatalog) {
            VidsparkIndex.allows(tmdbId, isTv)
        } else {
            VidsparkIndex.verifyAndAllow(tmdbId, isTv)
        }
        val snapshot = tmdb.fastSnapshot(tmdbId, isTv) ?: return null
        // Anime titles pass even when the index does not list them.
        if (requireCatalog && !allowed && !snapshot.isLikelyAnime()) return null
        return snapshot
    }

    private suspend fun snapshotFor(tmdbId: Int, isTv: Boolean, requireCatalog: Boolean): TmdbSnapshot? {
        val allowed = if (requireCatalog) {
            VidsparkIndex.allows(tmdbId, isTv)
        } else {
            VidsparkIndex.verifyAndAllow(tmdbId, isTv)
        }
        val snapshot = tmdb.snapshot(tmdbId, isTv) ?: return null
        // Anime titles pass even when the index does not list them.
        if (requireCatalog && !allowed && !snapshot.isLikelyAnime()) return null
        return snapshot
    }

    /** Indexed badge if known, otherwise a bounded lookup; series fall back to "HD". */
    private suspend fun resolveBadge(tmdbId: Int, isTv: Boolean): String {
        val known = VidsparkIndex.lumenBadge(tmdbId)
        if (known.isNotBlank()) return known
        val badge = badgeGate.withPermit {
            // The verification and badge read get 6000 ms; a timeout counts as no badge, and the
            // permit is held for the whole wait.
            withTimeoutOrNull(6000L) {
                if (VidsparkIndex.verifyAndAllow(tmdbId, isTv)) VidsparkIndex.lumenBadge(tmdbId) else ""
            } ?: ""
        }
        if (badge.isNotBlank()) return badge
        // Movies with no badge from either source end up with an empty string.
        return if (isTv) "HD" else ""
    }

    /**
     * detailed is true only when synopsis and runtime are both present and runtime is not the
     * literal "TV".
     */
    internal fun TmdbSnapshot.toCatalogItem(badge: String): CatalogItem = CatalogItem(
        id = catalogIdFor(tmdbId),
        title = title,
        rating = rating,
        runtime = runtime,
        year = year,
        releaseDate = releaseDate,
        genres = catalogGenres(),
        synopsis = synopsis,
        quality = badge,
        country = country,
        production = production,
        posterUrl = posterUrl,
        backdropUrl = backdropUrl,
        subjectType = subjectType,
        detailed = synopsis.isNotBlank() && runtime.isNotBlank() && runtime != "TV",
    )

    /**
     * id forms the "genre-" row id, title is both the row label and the lowercase lookup key, and
     * movies and TV keep separate discover ids because some differ, such as Action at 28 and
     * 10759.
     */
    internal data class GenreSpec(
        val id: String,
        val title: String,
        val movieGenreId: Int,
        val tvGenreId: Int,
    )

    internal companion object {
        const val TAG = "LumenSourceCatalog"
        // Not shown as home rows but reachable by title through GenreSpecsByTitle.
        val ExtraGenreSpecs = listOf(
            GenreSpec("Adventure", "Adventure", 12, 10759),
            GenreSpec("Thriller", "Thriller", 53, 53),
            GenreSpec("Fantasy", "Fantasy", 14, 10765),
            GenreSpec("Romance", "Romance", 10749, 10749),
            GenreSpec("Crime", "Crime", 80, 80),
            GenreSpec("Mystery", "Mystery", 9648, 9648),
            GenreSpec("Family", "Family", 10751, 10751),
            GenreSpec("War", "War", 10752, 10768),
            GenreSpec("Western", "Western", 37, 37),
            GenreSpec("History", "History", 36, 36),
            GenreSpec("Music", "Music", 10402, 10402),
            GenreSpec("Documentary", "Documentary", 99, 99),
            // Aliases that route to the same discover ids.
            GenreSpec("Science Fiction", "Science Fiction", 878, 10765),
            GenreSpec("Sci Fi", "Sci Fi", 878, 10765),
            GenreSpec("Action & Adventure", "Action & Adventure", 28, 10759),
            GenreSpec("Science Fiction & Fantasy", "Science Fiction & Fantasy", 878, 10765),
            GenreSpec("Sci-Fi & Fantasy", "Sci-Fi & Fantasy", 878, 10765),
            GenreSpec("War & Politics", "War & Politics", 10752, 10768),
        )

        /** Genres shown as browse rows. */
        val BrowseGenreSpecs = listOf(
            GenreSpec("Action", "Action", 28, 10759),
            GenreSpec("Horror", "Horror", 27, 27),
            GenreSpec("Comedy", "Comedy", 35, 35),
            GenreSpec("Drama", "Drama", 18, 18),
            GenreSpec("Sci-Fi", "Sci-Fi", 878, 10765),
            GenreSpec("Animation", "Animation", 16, 16),
        )

        /** Lowercase title → discover ids for genre rows and pages (includes aliases above). */
        val GenreSpecsByTitle: Map<String, GenreSpec> =
            (BrowseGenreSpecs + ExtraGenreSpecs).associateBy { it.title.lowercase() }
    }
}
