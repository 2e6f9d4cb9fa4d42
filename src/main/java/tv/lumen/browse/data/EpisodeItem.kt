package tv.lumen.browse.data

/**
 * playSeason and playEpisode may differ from the displayed season and number when playback uses
 * other numbering.
 */
data class EpisodeItem(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val synopsis: String = "",
    val stillUrl: String = "",
    val durationLabel: String = "",
    /** Season and episode used for playback; default to [season] and [number]. */
    val playSeason: Int = season,
    val playEpisode: Int = number,
)
