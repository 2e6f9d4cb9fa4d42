package tv.lumen.browse.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/** Fetches missing movies & TV in parallel on the IO dispatcher. */
internal suspend fun CoroutineScope.fetchMissingItems(
    missingMovies: List<Int>, missingTv: List<Int>,
): Pair<List<CatalogItem>, List<CatalogItem>> {
    val movies = async(Dispatchers.IO) { fetchMissingMovies(missingMovies) }
    val tv     = async(Dispatchers.IO) { fetchMissingTv(missingTv) }
    // Both fetches start before either await, so they overlap; each returns an empty list on
    // failure.
    return movies.await() to tv.await()
}
