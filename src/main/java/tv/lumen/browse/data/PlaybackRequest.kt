package tv.lumen.browse.data

import kotlin.ranges.coerceAtLeast

/**
 * What to play. A movie is season == episode == 0; a series carries its
 * chosen season+episode.
 */
data class PlaybackRequest(
    val item: CatalogItem,
    val season: Int = 0,
    val episode: Int = 0,
    val episodeTitle: String = "",
    val animeAudio: String = AnimeAudioSub,
    val animeProvider: String? = null,
    val startPositionMs: Long = -1L,
) {
    /**
     * Negative season and episode values also count as a movie.
     */
    val isEpisode: Boolean get() = season > 0 || episode > 0

    /** "[S1:E23] \u201CTitle\u201D" for episodes, the item's year otherwise. */
    val subtitle: String
        get() = if (!isEpisode) {
            item.year
        } else {
            // Zero is shown as 1, so a request with only episode 5 set reads [S1:E5].
            val s = season.coerceAtLeast(1)
            val e = episode.coerceAtLeast(1)
            val t = episodeTitle.ifBlank { "Episode ${episode.coerceAtLeast(1)}" }
            "[S%d:E%d] \u201C%s\u201D".format(s, e, t)
        }
}
