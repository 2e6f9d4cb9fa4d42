package tv.lumen.browse

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.data.SubjectTypeTv
import tv.lumen.browse.data.cinemeta.CinemetaClient
import tv.lumen.browse.standin.StandInResponse
import tv.lumen.browse.standin.StandInWeb

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StandInWebTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startWeb() {
            StandInWeb.start()
        }
    }

    /**
     * A fresh OkHttp client fetches the TMDB v3 path, and the whole body is parsed as one JSON
     * object; use closes the response afterwards.
     */
    private fun tmdb(path: String): JSONObject =
        OkHttpClient().newCall(Request.Builder().url("https://api.themoviedb.org/3/$path").build()).execute()
            .use { JSONObject(it.body!!.string()) }

    @Test
    fun cinemetaClientRequestReachesTheStandInHost() {
        // The returned id is not checked; the test only looks for the request's line in served.
        runBlocking { CinemetaClient().resolveTmdbId("Neon Ronin", "", 2) }
        // https://v3-cinemeta.strem.io/catalog/series/top/search=... went through the proxy, TLS and the host's handler
        assertTrue(StandInWeb.served.toString(), StandInWeb.served.any { it.startsWith("200 GET https://v3-cinemeta.strem.io/catalog/series/top/search=") })
    }

    @Test
    fun cinemetaMetaFailureFallsBackToTheNextType() {
        // "Z" finds the series Baker's Dozen first; its meta answers 500, so the movie search (Brass Knuckle Waltz) must follow.
        StandInWeb.hosts["v3-cinemeta.strem.io/meta/series"] = { StandInResponse(500, "down".toByteArray(), "text/plain") }
        // The finally removes the override even when the assertion fails, so later tests in this
        // JVM reach the normal meta handler again.
        try {
            assertEquals(1013, runBlocking { CinemetaClient().resolveTmdbId("Z", "", SubjectTypeTv) })
        } finally {
            StandInWeb.hosts.remove("v3-cinemeta.strem.io/meta/series")
        }
    }

    @Test
    fun discoverIsFilteredSortedAndPaged() {
        val first = tmdb("discover/movie?with_genres=18&sort_by=vote_average.desc&page=1")
        val second = tmdb("discover/movie?with_genres=18&sort_by=vote_average.desc&page=2")
        // With total above 20 and exactly two pages, page one holds 20 rows and page two the rest;
        // for example a total of 27 gives 20 + 7.
        val total = first.getInt("total_results")
        assertTrue(total > 20)
        assertEquals(2, first.getInt("total_pages"))
        val rows = (0 until 20).map { first.getJSONArray("results").getJSONObject(it) } +
            (0 until total - 20).map { second.getJSONArray("results").getJSONObject(it) }
        assertEquals(total - 20, second.getJSONArray("results").length())
        assertTrue(rows.all { r -> (0 until r.getJSONArray("genre_ids").length()).any { r.getJSONArray("genre_ids").getInt(it) == 18 } })
        // The descending order must hold across the page break, not only within each page.
        assertEquals(rows.map { it.getDouble("vote_average") }.sortedDescending(), rows.map { it.getDouble("vote_average") })
        // As many distinct ids as total_results means no row shows up on both pages.
        assertEquals(total, rows.map { it.getInt("id") }.distinct().size)

        // With vote_count.gte=1800, the first page must hold exactly the earlier rows that have at
        // least 1800 votes, in the same order, so all of them have to fit on one page.
        val voted = tmdb("discover/movie?with_genres=18&sort_by=vote_average.desc&vote_count.gte=1800&page=1").getJSONArray("results")
        val kept = rows.filter { it.getInt("vote_count") >= 1800 }.map { it.getInt("id") }
        assertEquals(kept, (0 until voted.length()).map { voted.getJSONObject(it).getInt("id") })
    }
}
