package tv.lumen.browse.data.catalog

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.tmdb.TmdbSearchHit

// The paged hit lists of the rows (See All and load-more), one function per row kind.

/** Minimum vote count of the discover pages built from a parameter map. */
internal const val totalVoteFloor = 10

/** Popular movies and series interleaved. */
internal suspend fun SourceCatalogClient.homePopularHits(page: Int): List<TmdbSearchHit> = pagedRowHits(page)

internal suspend fun SourceCatalogClient.homeTrendingHits(page: Int): List<TmdbSearchHit> =
    coroutineScope { trendingHits(this@homeTrendingHits, page) }

internal suspend fun SourceCatalogClient.homeTopRatedHits(page: Int): List<TmdbSearchHit> =
    coroutineScope { MergedTopRatedHits(this@homeTopRatedHits, page).invoke(this) }

internal suspend fun SourceCatalogClient.homeBlockbustersHits(page: Int): List<TmdbSearchHit> =
    coroutineScope { MergedBlockbusterHits(this@homeBlockbustersHits, page).invoke(this) }

internal suspend fun SourceCatalogClient.homeAcclaimedHits(page: Int): List<TmdbSearchHit> = coroutineScope {
    val movies = async { VoteAverageMovieHits(this@homeAcclaimedHits, page).invoke() }
    val series = async { VoteAverageTvHits(this@homeAcclaimedHits, page).invoke() }
    interleaveHits(movies.await(), series.await())
}

internal suspend fun SourceCatalogClient.homeHiddenGemsHits(page: Int): List<TmdbSearchHit> =
    coroutineScope { votedHitsRunner(this@homeHiddenGemsHits, page) }

internal suspend fun SourceCatalogClient.homeNewReleasesHits(
    newReleasesMovieFrom: String,
    newReleasesTvFrom: String,
    page: Int,
    previousYear: Int,
    todayText: String,
): List<TmdbSearchHit> = coroutineScope {
    recentHits(this, newReleasesMovieFrom, todayText, page, previousYear, newReleasesTvFrom)
}

internal suspend fun SourceCatalogClient.homeLatestHits(
    latestFrom: String,
    todayText: String,
    page: Int,
    previousYear: Int,
): List<TmdbSearchHit> = coroutineScope { yearAgoHits(this, latestFrom, todayText, page, previousYear) }

internal suspend fun SourceCatalogClient.latestMoviesHits(
    latestFrom: String,
    todayText: String,
    page: Int,
    previousYear: Int,
): List<TmdbSearchHit> = coroutineScope {
    mergedRecentHits(this@latestMoviesHits, latestFrom, todayText, page, previousYear)
}

/** Newest first-air dates first, then the popular ones of the same window; each show once. */
internal suspend fun SourceCatalogClient.latestSeriesHits(
    latestFrom: String,
    todayText: String,
    page: Int,
    previousYear: Int,
): List<TmdbSearchHit> = coroutineScope {
    val byDate = async { fetchDateRecentTvHits(page, todayText, latestFrom, previousYear) }
    val byPopularity = async { fetchPopularTvHits(page, todayText, latestFrom, previousYear) }
    val seen = HashSet<Int>()
    (byDate.await() + byPopularity.await()).filter { seen.add(it.tmdbId) }
}

/**
 * One discover/movie page for the given query parameters. [strict] also drops titles without a
 * full release date.
 */
internal suspend fun SourceCatalogClient.discoverPageHits(
    params: Map<String, Any>,
    page: Int,
    minRecentYear: Int,
    strict: Boolean,
): List<TmdbSearchHit> {
    val query = params.entries.joinToString("&") { (k, v) -> "$k=$v" }
    val hits = tmdb.fetchPagedHits("discover/movie?$query", page, defaultTv = false, minRecentYear = minRecentYear)
    return if (strict) hits.filter { it.releaseDate.length >= 10 } else hits
}
