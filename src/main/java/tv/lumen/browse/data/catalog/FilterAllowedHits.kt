/*
 * Checks every search hit against the index concurrently and returns the allowed ones in their
 * original order.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal suspend fun filterAllowedHits(hits: List<TmdbSearchHit>): List<TmdbSearchHit> {
        return coroutineScope {
            // Unlike buildItems, no size cap applies here, so one async is started per hit.
            hits.map { hit -> async(Dispatchers.IO) { checkHitAllowed(hit) } }
                .awaitAll()
                .filterNotNull()
        }
    }
