/*
 * Checks two CatalogRepository paths under Robolectric. The first writes a home catalog plus Home,
 * Movies and TvSeries pages with CatalogDiskCache.save, calls prepareLaunchCheck as a launch
 * would, and then runs hydrateFromDisk. After that, cachedPage must return every page with item 12
 * filtered out, knownItemQualities must hold the saved quality, and warmedUp must be set. The
 * second feeds a raw caption list to deduplicateAndSortCaptions and checks the resulting id order.
 * Repository state lives in an object, so these results depend on that call order within the
 * process.
 */
package tv.lumen.browse.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogRepositoryTest {

    /**
     * Fixes year and genre and defaults to a movie with no quality, so each case only sets the
     * fields it checks.
     */
    private fun item(id: String, title: String, type: Int = SubjectTypeMovie, quality: String = "") =
        CatalogItem(id = id, title = title, year = "2024", genres = "Drama", subjectType = type, quality = quality)

    /** A restart shows the persisted pages before the network answers, with adult titles still hidden. */
    @Test
    fun hydrateFromDiskPublishesPersistedPagesThroughTheContentFilter() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Item 12 is the one the content filter must hide; item 11 carries the quality that is
        // read back after hydration.
        val movies = listOf(item("11", "Harbor Lights", quality = "4K"), item("12", "Succubus Nights"), item("13", "Quiet Field"))
        val series = listOf(item("21", "North Line", SubjectTypeTv))
        val row = CatalogRow("genre-drama", "Drama", movies + series)
        val home = BrowsePage(spotlight = listOf(movies[0]), rows = listOf(row))
        // The arguments are the home catalog, then the Home, Movies and TvSeries pages, matching
        // the three cachedPage reads below.
        CatalogDiskCache.save(
            app,
            HomeCatalog(spotlight = home.spotlight, sections = listOf(row)),
            home,
            BrowsePage(rows = listOf(CatalogRow("genre-drama-movies", "Drama", movies))),
            BrowsePage(rows = listOf(CatalogRow("genre-drama-series", "Drama", series))),
        )

        // A new launch, as the splash starts it.
        CatalogRepository.prepareLaunchCheck()
        CatalogRepository.hydrateFromDisk(app)

        val cachedHome = CatalogRepository.cachedPage(Destination.Home)!!
        // The mixed row goes in as 11, 12, 13, 21 and comes out as 11, 13, 21, so filtering
        // removes one item and keeps the rest in order.
        assertEquals(listOf("11", "13", "21"), cachedHome.rows.single { it.id == "genre-drama" }.items.map { it.id })
        assertEquals(listOf("11", "13"), CatalogRepository.cachedPage(Destination.Movies)!!.rows.single { it.id == "genre-drama-movies" }.items.map { it.id })
        assertEquals(listOf("21"), CatalogRepository.cachedPage(Destination.TvSeries)!!.rows.single { it.id == "genre-drama-series" }.items.map { it.id })
        // Qualities are indexed by item id from the hydrated pages, so id 11 maps to "4K".
        assertEquals("4K", CatalogRepository.knownItemQualities["11"])
        assertTrue(CatalogRepository.warmedUp)
    }

    /** Provider and OpenSubtitles captions are merged once per file, English first, then by label. */
    @Test
    fun captionsAreDeduplicatedAndEnglishSortsFirst() {
        // Three English entries (b, c, d) lead, with d's label "English SDH" sorting after
        // "English", and French a follows. e repeats a's URL and is dropped, and f, with empty
        // fields, is absent.
        val merged = CatalogRepository.deduplicateAndSortCaptions(
            listOf(
                Caption("a", "fr", "French", "https://x/fr.vtt"),
                Caption("b", "english", "English", "https://x/en.vtt"),
                Caption("c", "en", "English", "https://y/en.vtt"),
                Caption("d", "eng", "English SDH", "https://z/en.vtt"),
                Caption("e", "fr", "French", "https://x/fr.vtt"),
                Caption("f", "", "", ""),
            ),
        )
        assertEquals(listOf("b", "c", "d", "a"), merged.map { it.id })
    }
}
