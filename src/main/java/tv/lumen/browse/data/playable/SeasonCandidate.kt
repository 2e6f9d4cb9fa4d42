/*
 * Describes one season by its highest episode number and optional explicit episode numbers, and
 * derives capped episode lists from them.
 */
package tv.lumen.browse.data.playable

/** Discovered season shape before episode tiles exist. */
data class SeasonCandidate(
    val number: Int,
    val maxEpisode: Int,
    val allEpSlots: List<Int> = emptyList(),
) {
    fun probeRange(): IntRange = 1..maxEpisode.coerceAtMost(40)

    fun episodeNumbers(): List<Int> =
        when {
            // Explicit slots take priority over maxEpisode, and both paths cap the list at 80
            // entries.
            allEpSlots.isNotEmpty() -> allEpSlots.take(80)
            maxEpisode <= 0 -> emptyList()
            else -> (1..maxEpisode.coerceAtMost(80)).toList()
        }
}
