/*
 * Runs four TV id queries concurrently in the caller's scope and returns one id list per query.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.newReleaseTvIdsBatches(
    client: TmdbClient,
    since60: String,
    today: String,
    since90: String,
    since180: String,
    since365: String,
): List<List<Int>> {
    val newSeason = async { newSeasonTvIds(client, since60, today, since90) }
    // awaitAll returns results in argument order, so callers can rely on index 0 being the
    // new-season batch.
    return awaitAll(
        newSeason,
        async { client.tvIdsPopularRecent(since180, today) },
        async { client.tvIdsNewestFirstAir(since180, today) },
        async { client.tvIdsPopularYear(since365, today) },
    )
}
