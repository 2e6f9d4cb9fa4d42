/*
 * Takes one discover page of popular shows aired between since60 and today, fetches snapshots for
 * up to 20 of them concurrently on the IO dispatcher, then keeps only those passing the date
 * check.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Recently aired popular shows whose snapshot release date falls within [since90, today], newest first. */
internal suspend fun CoroutineScope.newSeasonTvIds(
    client: TmdbClient, since60: String, today: String, since90: String,
): List<Int> {
    val candidates = client.pagedResultIds(
        "discover/tv?sort_by=popularity.desc&air_date.gte=$since60&air_date.lte=$today&vote_count.gte=25", 1, true,
    ).take(20)
    return candidates.map { id ->
        async(Dispatchers.IO) {
            // Dates compare as strings, so releaseDate needs at least ten characters; accepted
            // snapshots are cached under "t:" plus the id.
            client.snapshot(id, true)
                ?.takeIf { it.releaseDate.length >= 10 && it.releaseDate >= since90 && it.releaseDate <= today }
                ?.also { client.listSnapshotCache["t:$id"] = it }?.let { id to it.releaseDate }
        }
    }.awaitAll().filterNotNull().sortedByDescending { it.second }.map { it.first }
}
