package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

suspend fun topRatedMoviesJob(client: SourceCatalogClient): List<Int> {
    // Any failure other than cancellation gives an empty list instead of propagating.
    return try {
        client.tmdb.topRatedMovieIds()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        emptyList()
    }
}
