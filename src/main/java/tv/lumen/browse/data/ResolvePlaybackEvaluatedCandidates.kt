/*
 * Scores each provider's playback sources in parallel on the IO dispatcher. Every evaluation gets
 * the same vidup and vidcore duration and language readings, along with the expected language and
 * duration.
 */
package tv.lumen.browse.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.evaluateCandidates(
    allCandidates: List<Pair<String, List<PlaybackSource>>>,
    vidupDuration: Int,
    vidupLangOk: Boolean,
    vidcoreDuration: Int,
    vidcoreLangOk: Boolean,
    checkDuration: Boolean,
    expectedLanguage: String,
    expectedDurationSeconds: Int,
): List<CatalogRepository.EvaluatedPlaybackCandidate> {
    // Starts one async task for each provider entry. awaitAll returns the results in the order of
    // allCandidates and throws if any evaluation fails.
    return allCandidates.map { (providerId, sources) ->
        async(Dispatchers.IO) {
            evaluateCandidate(
                provider = providerId,
                vidupDuration = vidupDuration,
                vidupLangOk = vidupLangOk,
                vidcoreDuration = vidcoreDuration,
                vidcoreLangOk = vidcoreLangOk,
                sources = sources,
                checkDuration = checkDuration,
                expectedLanguage = expectedLanguage,
                expectedDurationSeconds = expectedDurationSeconds,
            )
        }
    }.awaitAll()
}
