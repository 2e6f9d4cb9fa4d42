package tv.lumen.browse.data.playable

import tv.lumen.browse.data.EpisodeItem
import tv.lumen.browse.data.SeasonItem

/**
 * Fills season/episode slots missing from a season listing. The caller names the
 * (season, episode) slots that must exist, and a placeholder [EpisodeItem] is injected for
 * any of those slots missing from the base [seasons].
 *
 * Stateless. Titles/synopses/artwork for the placeholders come from [overlayFor].
 */
object VixSrcGapFill {

    /** Metadata for one placeholder episode. */
    data class Overlay(
        val title: String = "",
        val synopsis: String = "",
        val stillUrl: String = "",
        val durationLabel: String = "",
    )

    /**
     * @param subjectId the base id; placeholders get the id `"<subjectId>-s<season>e<episode>"`.
     * @param vixSlots the (season, episode) pairs that need to exist. Slots already present in
     *   [seasons] are left untouched, and slots of seasons not in [seasons] are skipped.
     * @param overlayFor supplies an [Overlay] for a missing slot, or null for a bare
     *   "Episode N" label.
     * @return the merged seasons sorted by season and episode number, or [seasons] itself
     *   when no placeholder was added.
     */
    fun merge(
        subjectId: String,
        seasons: List<SeasonItem>,
        vixSlots: Set<Pair<Int, Int>>,
        overlayFor: (season: Int, episode: Int) -> Overlay?,
    ): List<SeasonItem> {
        /**
         * Nothing can be injected without slots or without a season to receive them, so the input
         * list comes back unchanged.
         */
        if (vixSlots.isEmpty() || seasons.isEmpty()) return seasons
        /**
         * Each season's episodes are copied into a new mutable list, so appending placeholders
         * never touches the caller's lists.
         */
        val bySeason = seasons.associateTo(linkedMapOf()) { it.number to it.episodes.toMutableList() }
        var added = 0
        /**
         * Slots are visited in season then episode order, so overlayFor is called in a fixed
         * order.
         */
        for ((seasonNum, episodeNum) in vixSlots.sortedWith(compareBy({ it.first }, { it.second }))) {
            val episodes = bySeason[seasonNum] ?: continue       // only existing seasons get episodes
            if (episodes.any { it.number == episodeNum }) continue   // already there
            val overlay = overlayFor(seasonNum, episodeNum)
            // For subjectId "abc", slot (2, 5) gets id "abc-s2e5", and a blank overlay title
            // becomes "Episode 5".
            episodes += EpisodeItem(
                id = "$subjectId-s${seasonNum}e$episodeNum",
                season = seasonNum,
                number = episodeNum,
                title = overlay?.title?.takeIf { it.isNotBlank() } ?: "Episode $episodeNum",
                synopsis = overlay?.synopsis ?: "",
                stillUrl = overlay?.stillUrl ?: "",
                durationLabel = overlay?.durationLabel?.takeIf { it.isNotBlank() } ?: "",
            )
            added++
        }
        /**
         * The same instance is returned when nothing was added.
         */
        if (added == 0) return seasons
        /**
         * The seasons are rebuilt in number order, and each season's placeholders are sorted in
         * among its existing episodes.
         */
        return bySeason.entries
            .sortedBy { it.key }
            .map { (n, eps) -> SeasonItem(n, eps.sortedBy { it.number }) }
    }
}
