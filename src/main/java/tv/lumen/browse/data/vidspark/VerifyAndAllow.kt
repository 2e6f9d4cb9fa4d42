package tv.lumen.browse.data.vidspark

import kotlinx.coroutines.delay

/**
 * Per-item availability verification. Lookups are serialized through
 * `singleGate`, cached positively AND negatively, and a replaced quality is
 * passed to the quality-change check. A transient failure answers "no"
 * without being cached.
 */
internal suspend fun verifyAndAllow(
    tmdbId: Int,
    isTv: Boolean
): Boolean {
    // Non-positive ids are rejected without any lookup or caching.
    if (tmdbId <= 0) return false
    if (VidsparkIndex.allows(tmdbId, isTv)) return true

    val key: String = VidsparkIndex.singleKey(tmdbId, isTv)
    // A cached NotFound answers at once, without taking the gate.
    if (VidsparkIndex.negativeCache.containsKey(key)) return false

    // Acquired outside the try, so release runs only after a successful acquire.
    VidsparkIndex.singleGate.acquire()

    val outcome = try {
        VidsparkIndex.fetchSingleQualityResult(tmdbId, isTv).let { first ->
            // Second chance on a transient error with a single quick retry.
            if (first is VidsparkIndex.SingleLookup.TransientError) {
                // The gate stays held through this wait, delaying other verifiers.
                delay(250)
                VidsparkIndex.fetchSingleQualityResult(tmdbId, isTv)
            } else first
        }
    } finally {
        // ALWAYS free the next verifier.
        VidsparkIndex.singleGate.release()
    }

    return when (outcome) {
        is VidsparkIndex.SingleLookup.Found -> {
            // put returns the old quality, giving the check its before value.
            val prev = VidsparkIndex.singles.put(key, outcome.quality)
            // A previously known quality goes through the quality-change check.
            if (prev != null) {
                VidsparkIndex.checkAndRecordQualityChange(tmdbId, isTv, prev, outcome.quality)
            }
            true
        }
        VidsparkIndex.SingleLookup.NotFound -> {
            VidsparkIndex.negativeCache[key] = true
            false
        }
        // Not cached, so the next call retries fresh.
        VidsparkIndex.SingleLookup.TransientError -> false
    }
}
