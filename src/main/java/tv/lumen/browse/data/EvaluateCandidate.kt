/*
 * Decides whether one provider's sources fit the expected title. The "vidup" and "vidcore"
 * providers reuse duration and language results passed in by the caller, and any other provider
 * probes its sources. The probed duration then fills in sources that lack one, and everything is
 * packed into an EvaluatedPlaybackCandidate.
 */
package tv.lumen.browse.data

fun evaluateCandidate(
    provider: String,
    vidupDuration: Int,
    vidupLangOk: Boolean,
    vidcoreDuration: Int,
    vidcoreLangOk: Boolean,
    sources: List<PlaybackSource>,
    checkDuration: Boolean,
    expectedLanguage: String,
    expectedDurationSeconds: Int
): CatalogRepository.EvaluatedPlaybackCandidate {
    val probeResult = when (provider) {
        "vidup" -> StreamDurationCheck.ProbeResult(
            durationSeconds = vidupDuration,
            languageCompatible = vidupLangOk
        )
        "vidcore" -> StreamDurationCheck.ProbeResult(
            durationSeconds = vidcoreDuration,
            languageCompatible = vidcoreLangOk
        )
        else -> StreamDurationCheck.probeSourcesDurationAndLanguage(
            sources,
            checkDuration,
            expectedLanguage
        )
    }
    val probedDuration = probeResult.durationSeconds
    // When checkDuration is false, durationOk is true whatever the probe returned.
    val durationOk = !checkDuration ||
        StreamDurationCheck.isDurationCompatible(probedDuration, expectedDurationSeconds)
    val languageOk = probeResult.languageCompatible
    // Quellen ohne eigene Dauer erhalten die geprobte Dauer
    val annotatedSources = if (probedDuration > 0) {
        // Only non-positive durations are replaced: with a probe of 5400, a source at 0 becomes
        // 5400 while one at 5300 keeps 5300.
        sources.map { source ->
            if (source.durationSeconds <= 0) {
                source.copy(durationSeconds = probedDuration)
            } else {
                source
            }
        }
    } else {
        sources
    }
    return CatalogRepository.EvaluatedPlaybackCandidate(
        provider,
        annotatedSources,
        probedDuration,
        durationOk,
        languageOk
    )
}
