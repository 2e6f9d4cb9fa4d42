/*
 * Fetches one TMDB season and turns each episode with a positive number into a ((season, episode),
 * metadata) pair, with a trimmed name and overview, a w500 still URL and the runtime in minutes.
 */
package tv.lumen.browse.data.tmdb

import kotlin.Pair

internal class SeasonEpisodesWork(
    private val client: TmdbClient,
    private val tmdbId: Int,
    private val season: Int,
) {
    suspend operator fun invoke(): List<Pair<Pair<Int, Int>, TmdbClient.TmdbEpisodeMeta>> {
        // A failed request, or a reply without an episodes array, yields an empty list rather than
        // an error.
        val sj = client.getJson("https://api.themoviedb.org/3/tv/$tmdbId/season/$season") ?: return emptyList()
        val eps = sj.optJSONArray("episodes") ?: return emptyList()
        val out = ArrayList<Pair<Pair<Int, Int>, TmdbClient.TmdbEpisodeMeta>>(eps.length())
        for (j in 0 until eps.length()) {
            val episode = eps.optJSONObject(j) ?: continue
            val n = episode.optInt("episode_number", 0)
            // Entries that lack episode_number default to 0 and are skipped, so they never fill a
            // slot.
            if (n <= 0) continue
            val runtime = episode.optInt("runtime", 0)
            val epName = episode.optString("name").trim()
            val overview = episode.optString("overview").trim()
            val still = client.imageUrl(episode.optString("still_path"), "w500")
            out.add(
                Pair(season, n) to
                    TmdbClient.TmdbEpisodeMeta(
                        name = epName,
                        overview = overview,
                        stillUrl = still,
                        runtimeMinutes = runtime,
                    ),
            )
        }
        return out
    }
}
