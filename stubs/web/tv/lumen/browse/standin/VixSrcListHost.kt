// Stands in for vixsrc.to's title lists (/api/list/movie, /api/list/tv, /api/list/episode) that the VixSrc
// indexes read: every released title of StandInData, with its IMDb id, and every aired episode slot.
package tv.lumen.browse.standin

import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.standin.StandInData.Title

object VixSrcListHost {
    fun serve(req: StandInRequest): StandInResponse {
        val carried = { t: Title -> !t.adult && !t.date.isAfter(StandInData.today) }
        val rows = when (req.path.trimEnd('/')) {
            "/api/list/movie" -> StandInData.movies.filter(carried).map { JSONObject().put("tmdb_id", it.id).put("imdb_id", it.imdb) }
            "/api/list/tv" -> StandInData.series.filter(carried).map { JSONObject().put("tmdb_id", it.id).put("imdb_id", it.imdb) }
            "/api/list/episode" -> StandInData.series.filter(carried).flatMap { t ->
                t.episodes.filter { !it.airDate.isAfter(StandInData.today) }
                    .map { JSONObject().put("tmdb_id", t.id).put("s", it.season).put("e", it.number) }
            }
            else -> return StandInResponse.notFound()
        }
        return StandInResponse.json(JSONArray(rows))
    }
}
