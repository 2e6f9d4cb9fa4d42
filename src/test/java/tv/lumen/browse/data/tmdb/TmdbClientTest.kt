/*
 * Tests TmdbClient with no network: its OkHttpClient has an interceptor that answers each request
 * from a lambda keyed on the full URL and records that URL in a shared list. Each test checks both
 * the values TmdbClient returns and how many requests reached the interceptor. The request counts
 * are how paging stops, snapshot caching, request sharing between concurrent callers and the rule
 * that failures are not cached get proven. A null answer from the lambda becomes a 404 with an
 * empty JSON object body, which stands for any failed request.
 */
package tv.lumen.browse.data.tmdb

import java.util.Calendar
import java.util.Collections
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** TmdbClient's list, paging and snapshot rules, answered offline by an interceptor. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TmdbClientTest {
    /**
     * The list is synchronized because concurrent snapshot calls may record URLs from more than
     * one thread. It is never cleared, and JUnit creates a new instance for each test, so each
     * count covers one test only.
     */
    private val asked: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * Every request is answered in the interceptor, without a network call. A null answer is sent
     * as a 404 whose body is "{}", and any other answer is sent as a 200 carrying that JSON.
     */
    private fun client(answer: (String) -> JSONObject?) = TmdbClient(
        OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.toString()
            asked += url
            val body = answer(url)
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                .code(if (body == null) 404 else 200).message("")
                .body((body ?: JSONObject()).toString().toResponseBody("application/json".toMediaType()))
                .build()
        }.build(),
    )

    /**
     * One list result with a fixed vote of 7.25 and genre 18. Passing poster = null writes JSON
     * null, so the title has no poster.
     */
    private fun row(id: Int, date: String, poster: String? = "/p$id.jpg") = JSONObject()
        .put("id", id).put("title", "Title $id").put("release_date", date)
        .put("poster_path", poster ?: JSONObject.NULL).put("vote_average", 7.25).put("genre_ids", JSONArray(listOf(18)))

    /**
     * Wraps the given rows in the "results" array of a list page.
     */
    private fun page(vararg rows: JSONObject) = JSONObject().put("results", JSONArray(rows.toList()))

    @Test
    fun pagedHitsKeepOnlyPosteredTitlesOfTheWantedYears() = runBlocking {
        // The year comes from the clock, so the dates stay relative to now. With year Y and a
        // floor of Y-1: row 1 (Y-1) is kept, row 2 has no poster, row 3 is dated Y+1, row 4 (Y-3)
        // is below the floor, and row 5 has no date. That leaves [1].
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val tmdb = client {
            page(
                row(1, "${year - 1}-03-01"),
                row(2, "${year - 1}-04-01", poster = null),
                row(3, "${year + 1}-01-01"),
                row(4, "${year - 3}-01-01"),
                row(5, ""),
            )
        }
        val hits = tmdb.fetchPagedHits("discover/movie?sort_by=popularity.desc", 2, defaultTv = false, minRecentYear = year - 1)
        assertEquals(listOf(1), hits.map { it.tmdbId })
        assertEquals(listOf("https://api.themoviedb.org/3/discover/movie?sort_by=popularity.desc&page=2"), asked)
        // Without a floor, undated titles stay; a page below 1 asks nothing.
        assertEquals(listOf(1, 4, 5), tmdb.fetchPagedHits("movie/popular", 1, defaultTv = false).map { it.tmdbId })
        // Page 0 returns an empty list. The count of 2 on the next line shows no request was made
        // for it.
        assertEquals(emptyList<TmdbSearchHit>(), tmdb.fetchPagedHits("movie/popular", 0, defaultTv = false))
        assertEquals(2, asked.size)
    }

    @Test
    fun discoverPagesMergeInPageOrderAndSeedSnapshots() = runBlocking {
        // The two discover pages overlap on id 11, details exist only for id 12, and every other
        // URL, including /movie/99, gets a 404.
        val tmdb = client { url ->
            when {
                url.contains("discover/movie") && url.endsWith("page=1") -> page(row(10, "2020-01-01"), row(11, "2020-01-01"))
                url.contains("discover/movie") && url.endsWith("page=2") -> page(row(11, "2020-01-01"), row(12, "2020-01-01"))
                url.endsWith("/movie/12") -> JSONObject().put("id", 12).put("title", "Twelve").put("runtime", 112)
                    .put("release_date", "2020-01-01").put("genres", JSONArray().put(JSONObject().put("name", "Drama")))
                else -> null
            }
        }
        // Page 1 gives 10 and 11, and page 2 gives 11 and 12. They are merged in page order with
        // the repeated 11 kept once, which gives [10, 11, 12] from two genre requests.
        assertEquals(listOf(10, 11, 12), tmdb.discoverMovieIds(18, 2))
        assertEquals(2, asked.count { it.contains("with_genres=18") })
        // A seeded list snapshot answers the fast path without a details request.
        assertEquals("Title 11", tmdb.fastSnapshot(11, false)?.title)
        assertEquals(2, asked.size)
        // Concurrent detail callers share one request, and the result is cached.
        val snaps = (1..5).map { async { tmdb.snapshot(12, false) } }.awaitAll()
        // A runtime of 112 minutes is 60 + 52, so it shows as "1h 52m".
        assertEquals(setOf("1h 52m"), snaps.map { it?.runtime }.toSet())
        tmdb.snapshot(12, false)
        // Only one details request was made for the five concurrent calls and the later call
        // together.
        assertEquals(1, asked.count { it.endsWith("/movie/12") })
        // A failed details fetch is not cached, so the next call asks again.
        assertNull(tmdb.snapshot(99, false))
        assertNull(tmdb.snapshot(99, false))
        assertEquals(2, asked.count { it.endsWith("/movie/99") })
    }
}
