/*
 * Loads one TMDB season and builds a SeasonItem of EpisodeItems from it, returning null when the
 * request fails, the reply has no episodes, or none of the episodes has a positive number.
 */
package tv.lumen.browse.data.tmdb

import tv.lumen.browse.data.EpisodeItem
import tv.lumen.browse.data.SeasonItem

internal class SeasonItemWork(
    private val client: TmdbClient,
    private val tmdbId: Int,
    private val seasonNum: Int,
    private val subjectId: String,
) {
    suspend operator fun invoke(): SeasonItem? {
        val json = client.getJson("https://api.themoviedb.org/3/tv/$tmdbId/season/$seasonNum") ?: return null
        val eps = json.optJSONArray("episodes") ?: return null
        val items = ArrayList<EpisodeItem>(eps.length())
        for (j in 0 until eps.length()) {
            val episode = eps.optJSONObject(j) ?: continue
            val epNum = episode.optInt("episode_number", 0)
            if (epNum <= 0) continue
            val runtime = episode.optInt("runtime", 0)
            items.add(
                EpisodeItem(
                    id = "$subjectId-s${seasonNum}e$epNum",
                    season = seasonNum,
                    number = epNum,
                    title = episode.optString("name").trim().ifBlank { "Episode $epNum" },
                    synopsis = episode.optString("overview").trim(),
                    stillUrl = client.imageUrl(episode.optString("still_path"), "w500"),
                    durationLabel = if (runtime > 0) "${runtime}m" else "",
                ),
            )
        }
        return if (items.isNotEmpty()) SeasonItem(seasonNum, items) else null
    }
}
