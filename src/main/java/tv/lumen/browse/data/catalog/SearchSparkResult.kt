/*
 * Runs the index search-and-cache for a query, wrapping any thrown failure in a Result.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.vidspark.VidsparkIndex

@Suppress("RunCatchingNotCancellationAwareness")
private suspend fun searchSparkResult(q: String): Result<Any> =
    runCatching {
        VidsparkIndex.searchAndCache(q)
    }
