// Stands in for the catalog behind api.themoviedb.org and v3-cinemeta.strem.io: the titles of
// stubs/data/catalog.json, their dates worked out from today (so new releases stay new).
package tv.lumen.browse.standin

import org.json.JSONObject
import java.io.File
import java.time.LocalDate

object StandInData {
    class Episode(val season: Int, val number: Int, val name: String, val airDate: LocalDate)

    class Title(o: JSONObject, val isTv: Boolean, today: LocalDate) {
        val id = o.getInt("id")
        val imdb: String = o.getString("imdb")
        val title: String = o.optString(if (isTv) "name" else "title")
        val genres = o.getJSONArray("genres").let { a -> List(a.length()) { a.getInt(it) } }
        val votes = o.getInt("votes")
        val vote = o.getDouble("vote")
        val pop = o.getDouble("pop")
        val revenue = o.optLong("revenue")
        val runtime = o.getInt("runtime")
        val lang: String = o.getString("lang")
        val country: String = o.getString("country")
        val overview: String = o.getString("overview")
        val adult = o.optBoolean("adult")
        val cast = o.getJSONArray("cast").let { a -> List(a.length()) { a.getJSONArray(it).let { c -> c.getInt(0) to c.getString(1) } } }

        /** Seasons of episodes, one a week from the season's first; empty for movies. */
        val seasons: List<List<Episode>> = o.optJSONArray("seasons")?.let { a ->
            List(a.length()) { i ->
                val s = a.getJSONObject(i)
                val first = today.minusDays(s.getLong("ago"))
                val eps = s.getJSONArray("eps")
                List(eps.length()) { e -> Episode(i + 1, e + 1, eps.getString(e), first.plusWeeks(e.toLong())) }
            }
        } ?: emptyList()
        val episodes get() = seasons.flatten()

        /** Release date (movie) or first air date (series). */
        val date: LocalDate = if (isTv) seasons.first().first().airDate else today.minusDays(o.getLong("ago"))
        val lastAired: Episode? = episodes.lastOrNull { !it.airDate.isAfter(today) }
        val nextToAir: Episode? = episodes.firstOrNull { it.airDate.isAfter(today) }

        /** Days since the title was last new: its release, or its latest aired episode. */
        fun daysSinceNew(today: LocalDate): Long =
            today.toEpochDay() - (if (isTv) lastAired?.airDate ?: date else date).toEpochDay()
    }

    val root: JSONObject by lazy { JSONObject(File(System.getProperty("standin.data", "stubs/data"), "catalog.json").readText()) }
    val today: LocalDate get() = LocalDate.now()
    val movies: List<Title> by lazy { load("movies", false) }
    val series: List<Title> by lazy { load("series", true) }
    val people: List<String> by lazy { root.getJSONArray("people").let { a -> List(a.length()) { a.getString(it) } } }
    val studios: List<String> by lazy { root.getJSONArray("studios").let { a -> List(a.length()) { a.getString(it) } } }

    fun genreName(id: Int, isTv: Boolean): String =
        root.getJSONObject("genres").getJSONObject(if (isTv) "tv" else "movie").optString(id.toString(), "")

    fun find(id: Int, isTv: Boolean): Title? = (if (isTv) series else movies).firstOrNull { it.id == id }

    fun byImdb(imdb: String): Title? = (movies + series).firstOrNull { it.imdb == imdb }

    /** Title search as the sites do it: every word of the query starts a word of the title (case and marks ignored). */
    fun matches(title: String, query: String): Boolean {
        val words = normalize(title).split(' ')
        val q = normalize(query)
        return q.isNotEmpty() && (normalize(title).contains(q) || q.split(' ').all { w -> words.any { it.startsWith(w) } })
    }

    private fun normalize(s: String): String =
        s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    private fun load(key: String, isTv: Boolean): List<Title> {
        val a = root.getJSONArray(key)
        val today = today
        return List(a.length()) { Title(a.getJSONObject(it), isTv, today) }
    }
}
