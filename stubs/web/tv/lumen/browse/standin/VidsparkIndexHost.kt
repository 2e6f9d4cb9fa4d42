// Stands in for the vidspark title index (https://vidspark.to/api/vidora/v1/catalog/...): which titles of
// StandInData the source carries and at what quality. A title whose tmdb id is a multiple of 5 is not carried.
package tv.lumen.browse.standin

import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.standin.StandInData.Title
import java.time.ZoneOffset

object VidsparkIndexHost {
    private const val PAGE_SIZE = 20

    fun serve(req: StandInRequest): StandInResponse {
        val p = req.path.substringAfter("/catalog").trim('/').split('/')
        val today = StandInData.today
        if (p[0] == "upgrades") {
            // Movies out of the cinema window (30 to 120 days) were upgraded from CAM on their 30th day.
            val rows = StandInData.movies.filter { carried(it) && it.daysSinceNew(today) in 30..120 }.map {
                item(it).put("type", "movie").put("upgraded_at", it.date.plusDays(30).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
            }
            return StandInResponse.json(JSONObject().put("results", JSONArray(rows)))
        }
        val pool = when (p[0]) { "movie" -> StandInData.movies; "tv" -> StandInData.series; else -> return StandInResponse.notFound() }
            .filter { carried(it) }
        val list = when {
            p.getOrNull(1) == "search" -> pool.filter { StandInData.matches(it.title, req.query["query"].orEmpty()) }.sortedByDescending { it.pop }
            p.getOrNull(1) != null -> {
                val t = pool.firstOrNull { it.id == p[1].toIntOrNull() } ?: return StandInResponse.notFound()
                return StandInResponse.json(item(t))
            }
            else -> when (req.query["sort"]) {
                "latest" -> pool.sortedBy { it.daysSinceNew(today) }
                "views_day" -> pool.sortedByDescending { it.pop * 7 / (7 + it.daysSinceNew(today)) }
                else -> pool.sortedByDescending { it.pop }
            }
        }
        val page = (req.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return StandInResponse.json(JSONObject().put("page", page).put("total_pages", (list.size + PAGE_SIZE - 1) / PAGE_SIZE)
            .put("results", JSONArray(list.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { item(it) })))
    }

    private fun carried(t: Title) = t.id % 5 != 0 && !t.date.isAfter(StandInData.today)

    /** CAM in the first 30 days of a movie, 2160p for the most popular, 720p for the little voted, else 1080p. */
    private fun quality(t: Title): String = when {
        !t.isTv && t.daysSinceNew(StandInData.today) < 30 -> "CAM"
        t.pop >= 250 -> "2160p"
        t.votes < 100 -> "720p"
        else -> "1080p"
    }

    private fun item(t: Title) = JSONObject().put("id", t.id).put("quality", quality(t))
}
