/*
 * Builds a TV show's season list by fetching the show's details, collecting positive season
 * numbers that have episodes, and sorting them. It then fetches up to twenty seasons concurrently
 * through fetchSeason and drops the ones that come back null.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.SeasonItem

suspend fun TmdbClient.tvSeasons(tmdbId: Int, subjectId: String): List<SeasonItem> {
    // A non-positive ID, a null response or a missing seasons array all give an empty list.
    if (tmdbId <= 0) return emptyList()
    val root = getJson("https://api.themoviedb.org/3/tv/$tmdbId") ?: return emptyList()
    val seasonsArr = root.optJSONArray("seasons") ?: return emptyList()
    val seasonNumbers = buildList(seasonsArr.length()) {
        for (i in 0 until seasonsArr.length()) {
            val season = seasonsArr.optJSONObject(i) ?: continue
            val number = season.optInt("season_number", 0)
            val count = season.optInt("episode_count", 0)
            // Season 0 = specials; skip it along with empty seasons.
            if (number > 0 && count > 0) add(number)
        }
    }.sorted()
    if (seasonNumbers.isEmpty()) return emptyList()
    return coroutineScope {
        // Only the first 20 sorted numbers are fetched, so seasons 1..25 yield at most 1..20;
        // coroutineScope waits for every async call before returning.
        seasonNumbers.take(20).map { num ->
            async { fetchSeason(tmdbId, num, subjectId) }
        }.awaitAll().filterNotNull()
    }
}
