package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

suspend fun topRatedTvJob(client: SourceCatalogClient): List<Int> {
    // Any thrown error other than cancellation yields an empty id list for the caller.
    return try {
        client.tmdb.topRatedTvIds()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        emptyList()
    }
}
