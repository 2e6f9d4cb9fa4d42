/*
 * Holds one playback record for a catalog item, optionally tied to a season and episode, and
 * derives progress and display strings from its millisecond fields.
 */
package tv.lumen.browse.data

import java.util.Locale

data class WatchEntry(
    val item: CatalogItem,
    val season: Int = 0,
    val episode: Int = 0,
    val episodeTitle: String = "",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAt: Long = 0L,
) {
    /**
     * Both season and episode must be positive to get an episode-specific key; otherwise all
     * entries for the item share its id.
     */
    val key: String get() =
        if (season > 0 && episode > 0) "${item.id}:$season:$episode" else item.id

    /**
     * Integer division truncates, so 1999 ms gives 1.
     */
    val positionSeconds: Int get() = (positionMs / 1000).toInt()

    val positionLabel: String get() {
        val s = positionSeconds.coerceAtLeast(0)
        return formatClock(s)
    }

    val durationLabel: String get() {
        val s = (durationMs / 1000).toInt().coerceAtLeast(0)
        return formatClock(s)
    }

    /**
     * Zero or negative duration yields 0; for example, 90000 of 60000 ms clamps to 1.
     */
    val progressFraction: Float get() =
        if (durationMs <= 0) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)

    /** "[S04:E06]" form, or null when season or episode is unset. */
    val seasonEpisodeBracket: String? get() =
        if (season > 0 && episode > 0) "[S%02d:E%02d]".format(Locale.US, season, episode) else null

    /** Position / duration clock string. */
    val progressLabel: String get() = "$positionLabel / $durationLabel"
}
