/*
 * Builds season items with placeholder episode items from candidates, and builds candidates from a
 * map keyed by season and episode pairs. Map values are ignored and only the keys shape the
 * result.
 */
@file:JvmName("SeasonCandidateKt")

package tv.lumen.browse.data.playable

import tv.lumen.browse.data.EpisodeItem
import tv.lumen.browse.data.SeasonItem

private val BundledSeasonRange = Regex("""S\d+\s*[–-]\s*S\d+""", RegexOption.IGNORE_CASE)

fun List<SeasonCandidate>.toSeasonItems(subjectId: String): List<SeasonItem> =
    mapNotNull { candidate ->
        val episodes = candidate.episodeNumbers()
        // A season with no episode numbers is dropped instead of being emitted empty.
        if (episodes.isEmpty()) {
            null
        } else {
            SeasonItem(
                candidate.number,
                episodes.map { episode ->
                    EpisodeItem(
                        "$subjectId-s${candidate.number}e$episode",
                        candidate.number,
                        episode,
                        "Episode $episode",
                        "",
                        "",
                        "",
                    )
                },
            )
        }
    }.sortedBy { it.number }

/** Matches titles carrying a bundled season range such as "S1–S5". */
fun isBundledSeasonRangeTitle(title: String): Boolean =
    BundledSeasonRange.containsMatchIn(title)

/**
 * Keys (2,3), (2,1) and (2,0) produce season 2 with slots [1,3] and maxEpisode 3, because
 * non-positive episodes are discarded.
 */
fun episodeMapToCandidates(map: Map<Pair<Int, Int>, *>): List<SeasonCandidate> =
    map.keys
        .groupBy({ it.first }, { it.second })
        .map { (season, eps) ->
            val slots = eps.filter { it > 0 }.distinct().sorted()
            // A season whose keys hold no positive episode gets maxEpisode 0 and is removed by the
            // filter below.
            SeasonCandidate(
                number = season,
                maxEpisode = slots.maxOrNull() ?: 0,
                allEpSlots = slots,
            )
        }
        .filter { it.maxEpisode > 0 }
        .sortedBy { it.number }
