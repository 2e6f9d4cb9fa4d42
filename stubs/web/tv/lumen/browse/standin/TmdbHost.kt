// Stands in for api.themoviedb.org/3: the list, discover, search, details, credits, external_ids, season, genre
// and find endpoints, answered in TMDB's JSON shape by filtering, sorting and paging StandInData.
package tv.lumen.browse.standin

import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.standin.StandInData.Episode
import tv.lumen.browse.standin.StandInData.Title
import java.time.LocalDate

/**
 * Answers TMDB v3 request paths from the in-memory lists of StandInData. serve splits the path
 * after /3/ into segments and routes on the first one. List endpoints filter and sort titles, then
 * hand them to page, which returns slices of 20 rows. Detail paths look a title up by id and build
 * a details, season, episode or part object. item gives the row shape that page, find and details
 * all start from.
 */
object TmdbHost {
    private const val PAGE_SIZE = 20

    fun serve(req: StandInRequest): StandInResponse {
        val p = req.path.removePrefix("/3/").trimEnd('/').split('/')
        val q = req.query
        val today = StandInData.today
        val kind = p[0]
        val isTv = p.getOrNull(1) == "tv" || kind == "tv"
        val released = { t: Title -> !t.date.isAfter(today) && !t.adult }
        return when {
            kind == "trending" && p.size == 3 -> {
                val window = if (p[2] == "day") 7.0 else 30.0
                val pool = when (p[1]) { "movie" -> StandInData.movies; "tv" -> StandInData.series; else -> StandInData.movies + StandInData.series }
                page(pool.filter(released).sortedByDescending { it.pop * window / (window + it.daysSinceNew(today)) }, q, p[1] == "all")
            }
            kind == "discover" && p.size == 2 -> page(discover(if (isTv) StandInData.series else StandInData.movies, q, isTv), q)
            kind == "search" && p.size == 2 -> search(p[1], q)
            kind == "genre" && p.size == 3 -> {
                val ids = (if (isTv) StandInData.series else StandInData.movies).flatMap { it.genres }.distinct().sorted()
                // Only genre ids that some title of StandInData carries are listed here. TMDB's
                // genre/movie/list and genre/tv/list return its whole genre list.
                StandInResponse.json(JSONObject().put("genres", JSONArray(ids.map { genre(it, isTv) })))
            }
            kind == "find" && p.size == 2 -> {
                // Only external_source=imdb_id finds anything in this stub. TMDB also looks titles
                // up by other sources such as tvdb_id; those give empty result lists here.
                val t = StandInData.byImdb(p[1])?.takeIf { q["external_source"] == "imdb_id" }
                StandInResponse.json(JSONObject().put("movie_results", JSONArray(listOfNotNull(t?.takeIf { !it.isTv }?.let { item(it) })))
                    .put("tv_results", JSONArray(listOfNotNull(t?.takeIf { it.isTv }?.let { item(it) })))
                    .put("person_results", JSONArray()).put("tv_episode_results", JSONArray()).put("tv_season_results", JSONArray()))
            }
            (kind == "movie" || kind == "tv") && p.size == 2 && p[1].toIntOrNull() == null -> {
                val pool = if (kind == "tv") StandInData.series else StandInData.movies
                page(when (p[1]) {
                    "popular" -> pool.filter(released).sortedByDescending { it.pop }
                    "top_rated" -> pool.filter { released(it) && it.votes >= (if (kind == "tv") 150 else 300) }
                        .sortedWith(compareByDescending<Title> { it.vote }.thenByDescending { it.votes })
                    "now_playing" -> pool.filter { released(it) && !it.date.isBefore(today.minusDays(42)) }.sortedByDescending { it.pop }
                    "upcoming" -> pool.filter { !it.adult && it.date.isAfter(today) && !it.date.isAfter(today.plusDays(60)) }.sortedByDescending { it.pop }
                    "on_the_air" -> pool.filter { t -> t.episodes.any { !it.airDate.isBefore(today) && !it.airDate.isAfter(today.plusDays(7)) } }.sortedByDescending { it.pop }
                    "airing_today" -> pool.filter { t -> t.episodes.any { it.airDate == today } }.sortedByDescending { it.pop }
                    else -> return StandInResponse.notFound()
                }, q)
            }
            kind == "movie" || kind == "tv" -> {
                val t = StandInData.find(p[1].toInt(), isTv) ?: return StandInResponse.notFound()
                when (p.getOrNull(2)) {
                    null -> StandInResponse.json(details(t, today).also { d ->
                        q["append_to_response"]?.split(',')?.forEach { sub -> part(t, sub)?.let { d.put(sub, it) } }
                    })
                    "season" -> {
                        val eps = t.seasons.getOrNull((p.getOrNull(3)?.toIntOrNull() ?: 0) - 1) ?: return StandInResponse.notFound()
                        val n = p.getOrNull(5)?.toIntOrNull()
                        if (p.getOrNull(4) == "episode") eps.getOrNull((n ?: 0) - 1)?.let { StandInResponse.json(episode(t, it)) } ?: StandInResponse.notFound()
                        else StandInResponse.json(season(t, eps))
                    }
                    else -> part(t, p[2])?.let { StandInResponse.json(it) } ?: StandInResponse.notFound()
                }
            }
            else -> StandInResponse.notFound()
        }
    }

    /** discover/movie and discover/tv: the filters and sorts the app sends (TMDB's names and meanings). */
    private fun discover(pool: List<Title>, q: Map<String, String>, isTv: Boolean): List<Title> {
        var out = pool.filter { q["include_adult"] == "true" || !it.adult }
        // "a,b" asks for all of the genres, "a|b" for any of them.
        q["with_genres"]?.takeIf { it.isNotBlank() }?.let { spec ->
            out = out.filter { t -> if ('|' in spec) spec.split('|').any { it.trim().toInt() in t.genres } else spec.split(',').all { it.trim().toInt() in t.genres } }
        }
        q["without_genres"]?.takeIf { it.isNotBlank() }?.let { spec -> out = out.filter { t -> spec.split(',', '|').none { it.trim().toInt() in t.genres } } }
        q["with_origin_country"]?.let { spec -> out = out.filter { it.country in spec.split(',', '|') } }
        q["with_original_language"]?.let { spec -> out = out.filter { it.lang in spec.split(',', '|') } }
        fun range(key: String, value: (Title) -> Double) {
            q["$key.gte"]?.toDoubleOrNull()?.let { min -> out = out.filter { value(it) >= min } }
            q["$key.lte"]?.toDoubleOrNull()?.let { max -> out = out.filter { value(it) <= max } }
        }
        range("vote_count") { it.votes.toDouble() }
        range("vote_average") { it.vote }
        range("with_runtime") { it.runtime.toDouble() }
        for (key in listOf("primary_release_date", "release_date", "first_air_date")) {
            q["$key.gte"]?.let { d -> out = out.filter { it.date.toString() >= d } }
            q["$key.lte"]?.let { d -> out = out.filter { it.date.toString() <= d } }
        }
        // air_date: any episode aired (or airing) in the range.
        if (isTv && (q["air_date.gte"] != null || q["air_date.lte"] != null)) {
            val from = q["air_date.gte"] ?: "0000"
            val to = q["air_date.lte"] ?: "9999"
            out = out.filter { t -> t.episodes.any { it.airDate.toString() in from..to } }
        }
        (q["primary_release_year"] ?: q["year"] ?: q["first_air_date_year"])?.toIntOrNull()?.let { y -> out = out.filter { it.date.year == y } }
        val sort = q["sort_by"] ?: "popularity.desc"
        val key: Comparator<Title> = when (sort.substringBeforeLast('.')) {
            "revenue" -> compareBy { it.revenue }
            "vote_average" -> compareBy { it.vote }
            "vote_count" -> compareBy { it.votes }
            "primary_release_date", "release_date", "first_air_date" -> compareBy { it.date }
            "title", "original_title", "name", "original_name" -> compareBy { it.title }
            else -> compareBy { it.pop }
        }
        return out.sortedWith(if (sort.endsWith(".asc")) key else key.reversed())
    }

    private fun search(kind: String, q: Map<String, String>): StandInResponse {
        val query = q["query"].orEmpty()
        val pool = when (kind) { "movie" -> StandInData.movies; "tv" -> StandInData.series; "multi" -> StandInData.movies + StandInData.series; else -> return StandInResponse.notFound() }
        val year = (q["primary_release_year"] ?: q["year"] ?: q["first_air_date_year"])?.toIntOrNull()
        val hits = pool.filter { (q["include_adult"] == "true" || !it.adult) && StandInData.matches(it.title, query) && (year == null || it.date.year == year) }
        return page(hits.sortedByDescending { it.pop }, q, kind == "multi")
    }

    /** One page of TMDB's paged list shape, 20 a page. */
    private fun page(all: List<Title>, q: Map<String, String>, mediaType: Boolean = false): StandInResponse {
        val page = q["page"]?.toIntOrNull() ?: 1
        if (page < 1 || page > 500) {
            return StandInResponse.json(JSONObject().put("success", false).put("status_code", 22).put("status_message", "Invalid page: Pages start at 1 and max at 500."), 400)
        }
        val slice = all.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
        return StandInResponse.json(JSONObject().put("page", page)
            .put("results", JSONArray(slice.map { item(it).apply { if (mediaType) put("media_type", if (it.isTv) "tv" else "movie") } }))
            .put("total_pages", (all.size + PAGE_SIZE - 1) / PAGE_SIZE).put("total_results", all.size))
    }

    /** A list row, as in results[]. */
    fun item(t: Title): JSONObject = JSONObject()
        .put("id", t.id).put(if (t.isTv) "name" else "title", t.title).put(if (t.isTv) "original_name" else "original_title", t.title)
        .put(if (t.isTv) "first_air_date" else "release_date", t.date.toString())
        .put("overview", t.overview).put("genre_ids", JSONArray(t.genres))
        .put("vote_average", t.vote).put("vote_count", t.votes).put("popularity", t.pop)
        .put("poster_path", "/p${t.id}.jpg").put("backdrop_path", "/b${t.id}.jpg")
        .put("original_language", t.lang).put("origin_country", JSONArray(listOf(t.country))).put("adult", t.adult)

    private fun genre(id: Int, isTv: Boolean) = JSONObject().put("id", id).put("name", StandInData.genreName(id, isTv))

    private fun country(code: String) = JSONObject().put("iso_3166_1", code)
        .put("name", mapOf("US" to "United States of America", "GB" to "United Kingdom", "JP" to "Japan")[code] ?: code)

    private fun details(t: Title, today: LocalDate): JSONObject {
        val studio = StandInData.studios[t.id % StandInData.studios.size]
        // Here tagline and homepage are always empty strings, and each title gets exactly one
        // production country, one company and one spoken language. The spoken language carries
        // only iso_639_1, while TMDB also gives english_name and name.
        val d = item(t).apply { remove("genre_ids") }
            .put("imdb_id", t.imdb).put("genres", JSONArray(t.genres.map { genre(it, t.isTv) }))
            .put("production_countries", JSONArray(listOf(country(t.country))))
            .put("production_companies", JSONArray(listOf(JSONObject().put("id", t.id % StandInData.studios.size + 1).put("name", studio).put("origin_country", t.country))))
            .put("spoken_languages", JSONArray(listOf(JSONObject().put("iso_639_1", t.lang))))
            .put("tagline", "").put("homepage", "")
        if (!t.isTv) {
            return d.put("runtime", t.runtime).put("revenue", t.revenue).put("status", if (t.date.isAfter(today)) "Post Production" else "Released")
        }
        val eps = t.episodes
        return d.put("episode_run_time", JSONArray(listOf(t.runtime)))
            .put("last_air_date", t.lastAired?.airDate?.toString() ?: JSONObject.NULL)
            .put("last_episode_to_air", t.lastAired?.let { episode(t, it) } ?: JSONObject.NULL)
            .put("next_episode_to_air", t.nextToAir?.let { episode(t, it) } ?: JSONObject.NULL)
            .put("number_of_seasons", t.seasons.size).put("number_of_episodes", eps.size)
            .put("in_production", t.nextToAir != null)
            .put("status", if (t.nextToAir != null || t.daysSinceNew(today) < 120) "Returning Series" else "Ended")
            .put("networks", JSONArray(listOf(JSONObject().put("id", 1).put("name", studio))))
            .put("seasons", JSONArray(t.seasons.mapIndexed { i, s ->
                JSONObject().put("id", t.id * 100 + i + 1).put("season_number", i + 1).put("name", "Season ${i + 1}")
                    .put("episode_count", s.size).put("air_date", s.first().airDate.toString()).put("poster_path", "/p${t.id}-${i + 1}.jpg")
            }))
    }

    /** credits, aggregate_credits and external_ids, also given by append_to_response. */
    private fun part(t: Title, name: String): JSONObject? = when (name) {
        "external_ids" -> JSONObject().put("id", t.id).put("imdb_id", t.imdb).put("tvdb_id", JSONObject.NULL).put("wikidata_id", JSONObject.NULL)
        "credits", "aggregate_credits" -> JSONObject().put("id", t.id).put("crew", JSONArray()).put("cast", JSONArray(t.cast.mapIndexed { i, (person, character) ->
            JSONObject().put("id", person).put("name", StandInData.people[person - 1]).put("order", i)
                .put("profile_path", "/c$person.jpg").put("known_for_department", "Acting").apply {
                    // Cast rows come only from StandInData.cast, and the crew array is always
                    // empty in this stub, whereas TMDB's credits also list crew members.
                    if (name == "credits") put("character", character).put("credit_id", "c${t.id}-$person")
                    else put("roles", JSONArray(listOf(JSONObject().put("character", character).put("episode_count", t.episodes.size))))
                        .put("total_episode_count", t.episodes.size)
                }
        }))
        else -> null
    }

    private fun season(t: Title, eps: List<Episode>): JSONObject = JSONObject()
        .put("id", t.id * 100 + eps.first().season).put("season_number", eps.first().season).put("name", "Season ${eps.first().season}")
        .put("air_date", eps.first().airDate.toString()).put("overview", "").put("poster_path", "/p${t.id}-${eps.first().season}.jpg")
        .put("episodes", JSONArray(eps.map { episode(t, it) }))

    private fun episode(t: Title, e: Episode): JSONObject {
        val aired = !e.airDate.isAfter(StandInData.today)
        return JSONObject().put("id", t.id * 10_000 + e.season * 100 + e.number).put("show_id", t.id)
            .put("season_number", e.season).put("episode_number", e.number).put("name", e.name)
            .put("overview", "${e.name}: episode ${e.number} of season ${e.season} of ${t.title}.")
            .put("air_date", e.airDate.toString()).put("runtime", t.runtime)
            .put("still_path", if (aired) "/s${t.id}-${e.season}-${e.number}.jpg" else JSONObject.NULL)
            .put("vote_average", if (aired) t.vote else 0.0).put("vote_count", if (aired) t.votes / 20 else 0)
    }
}
