/*
 * Builds a map from (season, episode) to metadata for one show by fetching its valid seasons in
 * parallel and merging the per-season pair lists.
 */
package tv.lumen.browse.data.tmdb

import android.util.Log
import kotlin.Pair
import kotlinx.coroutines.coroutineScope

internal class EpisodeMetaWork(
    private val tmdbId: Int,
    private val seasonNumbers: Collection<Int>,
    private val client: TmdbClient,
) {
    suspend operator fun invoke(): Map<Pair<Int, Int>, TmdbClient.TmdbEpisodeMeta> {
        if (tmdbId <= 0 || seasonNumbers.isEmpty()) return emptyMap()
        // Keeps only positive, distinct seasons in ascending order, so [2, 0, 2, 1] fetches
        // seasons 1 and 2 once each.
        val distinct = seasonNumbers.filter { it > 0 }.distinct().sorted()
        val byPair = coroutineScope {
            AllSeasonsWork(distinct, client, tmdbId).invoke(this)
        }.fold(HashMap<Pair<Int, Int>, TmdbClient.TmdbEpisodeMeta>()) { acc, perSeason ->
            perSeason.forEach { (k, v) -> acc[k] = v }
            acc
        }
        Log.i("LumenTmdb", "tvEpisodeMeta tmdb=$tmdbId seasons=${distinct.size} slots=${byPair.size}")
        return byPair
    }
}
