/*
 * Builds the home catalog in two waves inside the caller's scope. Once the index is ready, every
 * id-list job starts at once. Then each shelf gets a build job that awaits its ids, clips them to
 * the index's movie or series allow set (at most rowLimit), and turns them into items. The shelves
 * are awaited in the order they are declared, deduplicated, and dropped when they have fewer than
 * four items. The spotlight is drawn from the new-release and trending shelves that survive. In
 * lean mode the extra shelves come back empty and fall out under the size check.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.HomeCatalog
import tv.lumen.browse.data.vidspark.VidsparkIndex

/**
 * The typed shelves of the home catalog (movies "-1", series "-2", the ids the paged rows know)
 * and the spotlight. Every id list is fetched concurrently once the index is awaited, clipped to
 * the index, then built. Lean mode keeps the core shelves only.
 */
internal suspend fun CoroutineScope.homeCatalogBody(
    awaitIndex: suspend () -> Unit,
    lean: Boolean,
    client: SourceCatalogClient,
): HomeCatalog {
    // The allow sets are read right after this call, so the index has to be ready before they are
    // taken.
    awaitIndex()
    val movieAllow = VidsparkIndex.movieIds()
    val tvAllow = VidsparkIndex.tvIds()
    // Caps each clipped id list at 80. A row shows ROW_CARD_COUNT cards but keeps every item for
    // See All.
    val rowLimit = 80
    // Every id fetch is started here before anything is awaited, so they all run concurrently.
    val newRelease = async { client.newReleaseJob() }
    val newReleaseTv = async { client.newReleaseTvJob() }
    val latestMovies = async { client.latestMoviesJob() }
    val latestTv = async { client.latestTvJob() }
    val popularMovies = async { popularMoviesJob(client) }
    val popularTv = async { popularTvJob(client) }
    val trendingMovies = async { trendingMoviesJob(client) }
    val trendingTv = async { trendingTvJob(client) }
    val topRatedMovies = async { topRatedMoviesJob(client) }
    val topRatedTv = async { topRatedTvJob(client) }
    // In lean mode these jobs still start but return at once with an empty list. The shelf list
    // keeps its shape, and those rows are dropped later by the four-item check.
    val extra = !lean
    val blockbusters = async { if (extra) client.blockbusterMoviesJob() else emptyList() }
    val acclaimedMovies = async { if (extra) client.loadAcclaimedMovieIds() else emptyList() }
    val acclaimedTv = async { if (extra) client.loadAcclaimedTvIds() else emptyList() }
    val gemMovies = async { if (extra) client.hiddenGemMoviesJob() else emptyList() }
    val gemTv = async { if (extra) client.hiddenGemTvJob() else emptyList() }
    val airing = async { if (extra) client.loadAiringTvIds() else emptyList() }
    val binge = async { if (extra) client.loadBingeTvIds() else emptyList() }

    // Awaits one id job and clips it to the matching allow set. For example, 40 popular ids of
    // which 30 are in movieAllow yield at most those 30.
    suspend fun movies(ids: Deferred<List<Int>>) = client.clipToAllow(ids.await(), movieAllow, rowLimit)
    suspend fun series(ids: Deferred<List<Int>>) = client.clipToAllow(ids.await(), tvAllow, rowLimit)

    // The new-release and latest shelves receive the raw Deferred and the allow set rather than
    // these helpers, so they clip inside their own builders.
    val shelves: List<Triple<String, String, Deferred<List<CatalogItem>>>> = listOf(
        Triple("new-releases", "New Releases", async { newReleasesJob(client, newRelease, movieAllow, rowLimit) }),
        Triple("new-releases-2", "New Series", async { newReleasesTvJob(client, newReleaseTv, tvAllow, rowLimit) }),
        Triple("popular-2", "Popular Series", async { client.popularTvBuild(series(popularTv)) }),
        Triple("popular-1", "Popular Movies", async { client.movieItemsJob(movies(popularMovies)) }),
        Triple("latest-1", "Latest Movies", async { client.latestMoviesBuildJob(latestMovies, movieAllow, rowLimit) }),
        Triple("latest-2", "Latest Series", async { client.latestTvBuildJob(latestTv, tvAllow, rowLimit) }),
        Triple("trending-1", "Trending Movies", async { trendingMoviesJobBuild(client, movies(trendingMovies)) }),
        Triple("trending-2", "Trending Series", async { client.trendingTvBuild(series(trendingTv)) }),
        Triple("rated-1", "Top Rated Movies", async { topRatedMoviesBuildJob(client, movies(topRatedMovies)) }),
        Triple("rated-2", "Top Rated Series", async { topRatedTvBuildJob(client, series(topRatedTv)) }),
        Triple("upgraded-1", "Upgraded Movies", async {
            // The upgraded shelves take their ids straight from the index, cut only to rowLimit.
            if (extra) client.upgradedMoviesBuild(VidsparkIndex.upgradedMovieIds().take(rowLimit)) else emptyList()
        }),
        Triple("upgraded-2", "Upgraded Series", async {
            if (extra) client.upgradedTvBuild(VidsparkIndex.upgradedTvIds().take(rowLimit)) else emptyList()
        }),
        Triple("blockbusters-1", "Blockbusters", async { client.blockbusterMoviesBuildJob(movies(blockbusters)) }),
        Triple("acclaimed-1", "Acclaimed Movies", async { client.acclaimedMoviesBuildJob(movies(acclaimedMovies)) }),
        Triple("acclaimed-2", "Acclaimed Series", async { client.buildAcclaimedTvItems(series(acclaimedTv)) }),
        Triple("gems-1", "Hidden Gem Movies", async { client.hiddenGemMoviesBuildJob(movies(gemMovies)) }),
        Triple("gems-2", "Hidden Gem Series", async { client.hiddenGemTvBuildJob(series(gemTv)) }),
        Triple("airing-2", "Airing Now", async { client.buildAiringTvItems(series(airing)) }),
        Triple("binge-2", "Binge-Worthy Series", async { client.buildBingeTvItems(series(binge)) }),
    )
    // Awaiting in list order fixes the row order no matter which job finishes first.
    val sections = shelves.mapNotNull { (id, title, job) ->
        val items = job.await().distinctBy { it.id }
        // Shelves of fewer than four titles are dropped, as the genre rows are.
        if (items.size < 4) null else CatalogRow(id, title, items.take(ROW_CARD_COUNT), items)
    }
    // The spotlight leads with the new releases, then what is trending, with a backdrop each.
    val spotlight = sections
        .filter { it.id.startsWith("new-releases") || it.id.startsWith("trending") }
        .flatMap { it.items.take(4) }
        .filter { it.backdropUrl.isNotBlank() }
        .distinctBy { it.id }
        .take(HERO_CIRCLE_COUNT)
    return HomeCatalog(spotlight = spotlight, sections = sections)
}
