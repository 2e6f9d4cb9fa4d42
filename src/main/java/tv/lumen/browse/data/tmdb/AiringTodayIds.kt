/*
 * Asks the client for two pages of TV ids from airing_today.
 */
package tv.lumen.browse.data.tmdb

internal suspend fun airingTodayIds(client: TmdbClient): List<Int> =
    client.pagedResultIds("tv/airing_today", pages = 2, isTv = true)
