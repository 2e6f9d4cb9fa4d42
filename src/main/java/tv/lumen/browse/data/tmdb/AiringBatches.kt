/*
 * Fetches the on-the-air and airing-today id lists concurrently and returns them in that order,
 * on-the-air first.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.airingBatches(client: TmdbClient): List<List<Int>> =
    listOf(
        async { airingOnTheAirIds(client) },
        async { airingTodayIds(client) }
    ).awaitAll()
