/*
 * Fetches episode metadata for several seasons at once: one async SeasonEpisodesWork per season in
 * the caller's scope, all awaited together, with the results kept in input season order.
 */
package tv.lumen.browse.data.tmdb

import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class AllSeasonsWork(
    private val distinctSeasons: List<Int>,
    private val client: TmdbClient,
    private val tmdbId: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<List<Pair<Pair<Int, Int>, TmdbClient.TmdbEpisodeMeta>>> =
        distinctSeasons.map { sn ->
            scope.async { SeasonEpisodesWork(client, tmdbId, sn).invoke() }
        }.awaitAll()
}
