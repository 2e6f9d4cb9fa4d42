package tv.lumen.browse.data.playable

import android.util.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.EpisodeItem
import tv.lumen.browse.data.SeasonItem
import tv.lumen.browse.data.moviebox.MovieBoxClient
import tv.lumen.browse.data.moviebox.isEpisodePlayable
import tv.lumen.browse.data.vixsrc.VixSrcClient

/**
 * Builds the season/episode list of a show from only the episodes that can
 * actually be played.
 *
 * Each episode is checked against these sources in order, stopping at the
 * first match:
 *  1. [VixSrcEpisodeIndex] — an in-memory lookup of known (season, episode)
 *     slots for the TMDB id, when the index is loaded.
 *  2. VixSrc — a per-episode availability probe for the episodes the index
 *     did not list.
 *  3. MovieBox — per-episode probes: all known episode slots in parallel,
 *     or, without known slots, the probe range in order with a gap stop.
 */
class PlayableEpisodeResolver(
    private val vixsrc: VixSrcClient = VixSrcClient(),
    private val moviebox: MovieBoxClient = MovieBoxClient(),
) {
    /**
     * Returns the playable seasons in season order. [onSeasonVerified]
     * receives the seasons found so far each time a season with playable
     * episodes is added.
     */
    suspend fun resolve(
        item: CatalogItem,
        candidates: List<SeasonCandidate>,
        tmdbId: Int,
        onSeasonVerified: suspend (List<SeasonItem>) -> Unit = {},
    ): List<SeasonItem> {
        if (candidates.isEmpty() || tmdbId <= 0) return emptyList()

        // A blank subjectId falls back to item.id. Episode ids take the form "<id>-s1e3".
        val subjectId = item.subjectId.ifBlank { item.id }
        val started = System.currentTimeMillis()

        val vixIndex = VixSrcEpisodeIndex.slotsFor(tmdbId)
        val seasonItems = mutableListOf<SeasonItem>()

        // Seasons are processed in ascending order, so both the result and each callback list stay
        // in season order.
        val sorted = candidates.sortedBy { it.number }

        for (candidate in sorted) {
            val seasonNumber = candidate.number
            val probeRange = candidate.probeRange()
            // An empty probe range skips the season even when it has known episode slots.
            if (probeRange.isEmpty()) continue

            // Probe range plus every known episode slot of the season.
            val episodes = linkedSetOf<Int>()
            episodes += probeRange
            if (candidate.allEpSlots.isNotEmpty()) episodes += candidate.allEpSlots

            val passed = linkedSetOf<Pair<Int, Int>>()
            for (episode in episodes) {
                // A null index (not loaded) passes nothing, so every episode falls through to a
                // VixSrc probe.
                if (vixIndex?.contains(Pair(seasonNumber, episode)) == true) {
                    passed += Pair(seasonNumber, episode)
                }
            }

            val uncheckedVix = episodes.filterNot { passed.contains(Pair(seasonNumber, it)) }
            // All VixSrc probes for the season run at once, with no cap. If one throws,
            // coroutineScope cancels the rest and rethrows out of resolve.
            val vixProbeResults = coroutineScope {
                uncheckedVix.map { episode ->
                    async {
                        if (vixsrc.isAvailable(tmdbId, seasonNumber, episode)) {
                            Pair(seasonNumber, episode)
                        } else {
                            null
                        }
                    }
                }.awaitAll()
            }
            vixProbeResults.filterNotNull().forEach { passed += it }

            val mbPassed = linkedSetOf<Pair<Int, Int>>()
            if (candidate.allEpSlots.isNotEmpty()) {
                val needMb = candidate.allEpSlots.filterNot {
                    passed.contains(Pair(seasonNumber, it))
                }
                if (needMb.isNotEmpty()) {
                    // One semaphore per season, so at most MOVIEBOX_PARALLEL MovieBox probes run
                    // at once within that season.
                    val mbSlots = Semaphore(MOVIEBOX_PARALLEL)
                    coroutineScope {
                        needMb.map { episode ->
                            async {
                                mbSlots.withPermit {
                                    if (moviebox.isEpisodePlayable(item, seasonNumber, episode)) {
                                        Pair(seasonNumber, episode)
                                    } else {
                                        null
                                    }
                                }
                            }
                        }.awaitAll().filterNotNull().forEach { mbPassed += it }
                    }
                }
                // VixSrc passes on known slots are copied in, so mbPassed holds every playable
                // known slot, not only the MovieBox hits.
                candidate.allEpSlots.forEach { episode ->
                    if (passed.contains(Pair(seasonNumber, episode))) {
                        mbPassed += Pair(seasonNumber, episode)
                    }
                }
            } else {
                // Without known slots, probe the range in order and stop after
                // repeated misses once the season already has a hit.
                var streak = 0
                for (episode in probeRange.first..probeRange.last) {
                    if (passed.contains(Pair(seasonNumber, episode))) {
                        mbPassed += Pair(seasonNumber, episode)
                        streak = 0
                        continue
                    }
                    if (moviebox.isEpisodePlayable(item, seasonNumber, episode)) {
                        mbPassed += Pair(seasonNumber, episode)
                        streak = 0
                    } else if (++streak >= MOVIEBOX_GAP_STOP && mbPassed.any { it.first == seasonNumber }) {
                        break
                    }
                }
            }

            // Only episodes from the range or the known slots can appear, sorted ascending.
            val playable = episodes
                .filter { episode ->
                    passed.contains(Pair(seasonNumber, episode)) ||
                        mbPassed.contains(Pair(seasonNumber, episode))
                }
                .sorted()
            if (playable.isNotEmpty()) {
                seasonItems += SeasonItem(
                    number = seasonNumber,
                    episodes = playable.map { epNum ->
                        EpisodeItem(
                            id = "${subjectId}-s${seasonNumber}e${epNum}",
                            season = seasonNumber,
                            number = epNum,
                            title = "Episode $epNum",
                            synopsis = "",
                            stillUrl = "",
                            durationLabel = "",
                        )
                    },
                )
                // A copy is passed, so later seasons do not change a list the callback already
                // received.
                onSeasonVerified(seasonItems.toList())
            }
        }

        Log.i(
            TAG,
            "verify '${item.title}': ${seasonItems.size} seasons / " +
                "${seasonItems.sumOf { it.episodes.size }} playable in " +
                "${System.currentTimeMillis() - started}ms " +
                "(vixIndex=${vixIndex?.size ?: "loading"})",
        )
        return seasonItems
    }

    private companion object {
        const val TAG = "LumenPlayable"

        /** Consecutive MovieBox misses after which range probing of a season stops. */
        const val MOVIEBOX_GAP_STOP = 2

        /** Maximum number of concurrent MovieBox probes per season. */
        const val MOVIEBOX_PARALLEL = 4
    }

}
