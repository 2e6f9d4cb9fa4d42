package tv.lumen.browse.data.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.lumen.browse.data.tmdb.TmdbSearchHit

// Both branches in parallel & interleaved: movies and TV are fetched together, then merged.
internal suspend fun SourceCatalogClient.recentHits(
    scope: CoroutineScope,
    recentSince: String,
    today: String,
    page: Int,
    minRecentYear: Int,
    recentTvSince: String,
): List<TmdbSearchHit> {
    val mJob = scope.async { recentMovieHitsJob(recentSince, today, page, minRecentYear) }
    // TV uses its own recentTvSince start date, and both jobs start before the first await, so the
    // two requests run at once.
    val tJob = scope.async { recentTvHitsJob(recentTvSince, today, page, minRecentYear) }
    return interleaveHits(mJob.await(), tJob.await())
}
