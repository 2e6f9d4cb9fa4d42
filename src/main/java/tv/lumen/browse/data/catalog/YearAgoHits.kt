/*
 * Fetches one TMDB discover page of movies and one of TV for the same dates as async children of
 * the caller's scope, then merges them through interleaveHits. Movies need at least 10 votes, TV
 * at least 5.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.lumen.browse.data.tmdb.TmdbSearchHit

// Both branches in parallel & interleaved: movies and TV released within the year-ago window.
internal suspend fun SourceCatalogClient.yearAgoHits(
    scope: CoroutineScope,
    yearAgoSince: String,
    today: String,
    page: Int,
    minRecentYear: Int,
): List<TmdbSearchHit> {
    val mJob = scope.async {
        tmdb.fetchPagedHits(
            path = "discover/movie?sort_by=primary_release_date.desc" +
                "&primary_release_date.gte=$yearAgoSince&primary_release_date.lte=$today&vote_count.gte=10",
            page = page, defaultTv = false, minRecentYear = minRecentYear,
        )
    }
    // TV filters and sorts by first_air_date, since TV discovery has no release-date field.
    val tJob = scope.async {
        tmdb.fetchPagedHits(
            path = "discover/tv?sort_by=first_air_date.desc" +
                "&first_air_date.gte=$yearAgoSince&first_air_date.lte=$today&vote_count.gte=5",
            page = page, defaultTv = true, minRecentYear = minRecentYear,
        )
    }
    // If either request failed, await rethrows its exception, so no partial merge is returned.
    return interleaveHits(mJob.await(), tJob.await())
}
