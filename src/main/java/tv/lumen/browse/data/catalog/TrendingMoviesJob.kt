package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

suspend fun trendingMoviesJob(client: SourceCatalogClient): List<Int> {
    // Failures other than cancellation become an empty list rather than propagating.
    return try {
        client.tmdb.trendingMovieIds()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        emptyList()
    }
}
