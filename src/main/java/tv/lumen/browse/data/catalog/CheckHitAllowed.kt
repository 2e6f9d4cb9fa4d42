/*
 * Returns the hit if the index allows it, else null.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit
import tv.lumen.browse.data.vidspark.VidsparkIndex

internal suspend fun checkHitAllowed(hit: TmdbSearchHit): TmdbSearchHit? {
            return hit.takeIf {
                // verifyAndAllow is called only when allows returns false, because ||
                // short-circuits.
                VidsparkIndex.allows(hit.tmdbId, hit.isTv) ||
                    VidsparkIndex.verifyAndAllow(hit.tmdbId, hit.isTv)
            }
        }
