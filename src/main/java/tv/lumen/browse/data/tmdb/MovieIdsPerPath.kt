/*
 * Launches one concurrent fetch for pages 1 and 2 of each path, returning one id list per
 * path-page pair, in path-then-page order.
 */
package tv.lumen.browse.data.tmdb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.movieIdsPerPath(
    paths: List<String>,
    client: TmdbClient,
    minYear: Int,
    since: String,
    today: String,
): List<List<Int>> = paths.flatMap { p ->
    (1..2).map { page ->
        val sep = if (p.contains("?")) "&" else "?"
        // sep keeps the query valid: a path already containing "?" gets "&", a bare path gets "?".
        async { client.newReleaseMovieIdsPage(p, sep, page, minYear, since, today) }
    }
}.awaitAll()
