/*
 * Asks the client for two pages of TV ids from on_the_air.
 */
package tv.lumen.browse.data.tmdb

internal suspend fun airingOnTheAirIds(client: TmdbClient): List<Int> =
    client.pagedResultIds("tv/on_the_air", pages = 2, isTv = true)
