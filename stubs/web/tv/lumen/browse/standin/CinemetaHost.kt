// Stands in for v3-cinemeta.strem.io: catalog/<movie|series>/top[/search=<q>].json and meta/<type>/<imdb>.json,
// answered in Cinemeta's JSON shape from StandInData.
package tv.lumen.browse.standin

import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.standin.StandInData.Title
import java.net.URLDecoder

object CinemetaHost {
    fun serve(req: StandInRequest): StandInResponse {
        val p = req.path.removeSuffix(".json").trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val type = p.getOrNull(1)
        val pool = when (type) { "movie" -> StandInData.movies; "series" -> StandInData.series; else -> return StandInResponse.notFound() }
        return when {
            p[0] == "catalog" && p.size >= 3 -> {
                // Extra path parts are key=value pairs (search=..., skip=...).
                val extra = p.drop(3).associate { it.substringBefore('=') to it.substringAfter('=', "") }
                val query = extra["search"]
                val hits = pool.filter { !it.adult && !it.date.isAfter(StandInData.today) && (query == null || StandInData.matches(it.title, query)) }
                    .sortedByDescending { it.pop }.drop(extra["skip"]?.toIntOrNull() ?: 0).take(100)
                StandInResponse.json(JSONObject().put("metas", JSONArray(hits.map { row(it) })))
            }
            p[0] == "meta" && p.size == 3 -> {
                val t = pool.firstOrNull { it.imdb == p[2] } ?: return StandInResponse.notFound()
                StandInResponse.json(JSONObject().put("meta", meta(t)))
            }
            else -> StandInResponse.notFound()
        }
    }

    private fun releaseInfo(t: Title): String {
        if (!t.isTv) return t.date.year.toString()
        val last = t.lastAired?.airDate?.year ?: t.date.year
        return if (t.nextToAir != null) "${t.date.year}–" else if (last == t.date.year) "${t.date.year}" else "${t.date.year}–$last"
    }

    private fun row(t: Title): JSONObject = JSONObject()
        .put("id", t.imdb).put("imdb_id", t.imdb).put("type", if (t.isTv) "series" else "movie").put("name", t.title)
        .put("releaseInfo", releaseInfo(t))
        .put("poster", "https://images.metahub.space/poster/small/${t.imdb}/img")
        .put("background", "https://images.metahub.space/background/medium/${t.imdb}/img")

    private fun meta(t: Title): JSONObject = row(t)
        .put("moviedb_id", t.id).put("year", releaseInfo(t)).put("description", t.overview)
        .put("genres", JSONArray(t.genres.map { StandInData.genreName(it, t.isTv) }))
        .put("cast", JSONArray(t.cast.map { StandInData.people[it.first - 1] }))
        .put("runtime", "${t.runtime} min").put("imdbRating", String.format("%.1f", t.vote))
        .put("videos", JSONArray(t.episodes.map { e ->
            JSONObject().put("id", "${t.imdb}:${e.season}:${e.number}").put("season", e.season).put("episode", e.number)
                .put("number", e.number).put("name", e.name).put("overview", "${e.name}: episode ${e.number} of season ${e.season} of ${t.title}.")
                .put("thumbnail", "https://episodes.metahub.space/${t.imdb}/${e.season}/${e.number}/w780.jpg")
                .put("released", "${e.airDate}T00:00:00.000Z").put("firstAired", "${e.airDate}T00:00:00.000Z")
        }))
}
