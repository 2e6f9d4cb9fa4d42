package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

suspend fun trendingTvJob(client: SourceCatalogClient): List<Int> {
    // Cancellation propagates; any other thrown error becomes an empty list, so callers never see it.
    return try {
        client.tmdb.trendingTvIds()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        emptyList()
    }
}
