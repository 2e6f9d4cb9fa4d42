package tv.lumen.browse.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.standin.StandInWeb

/** The browse pages built from the stand-in catalog, paged, searched and persisted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogPagesTest {
    companion object {
        @JvmStatic @BeforeClass
        fun web() {
            StandInWeb.start()
        }
    }

    @Test
    fun pagesPerDestinationPageSearchAndPersist() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A launch, as MainActivity starts one (an earlier test's app may have loaded the catalog).
        CatalogRepository.prepareLaunchCheck()
        CatalogRepository.hydrateFromDisk(app)
        val home = CatalogRepository.page(Destination.Home)
        assertTrue(home.spotlight.isNotEmpty() && home.rows.isNotEmpty())
        // Movies and Tv Series keep only their own kind; typed genre rows page by that kind.
        val movies = CatalogRepository.page(Destination.Movies)
        val series = CatalogRepository.page(Destination.TvSeries)
        assertTrue(movies.rows.flatMap { it.allItems }.all { it.subjectType == SubjectTypeMovie })
        assertTrue(series.rows.flatMap { it.allItems }.all { it.subjectType == SubjectTypeTv })
        val dramaMovies = movies.rows.first { it.id == "genre-Drama-movies" }
        val seeAll = CatalogRepository.fetchSeeAllPage(dramaMovies.id, Destination.Movies, 1)
        assertTrue(seeAll.isNotEmpty() && seeAll.all { it.subjectType == SubjectTypeMovie })
        // The genre chips: one row per genre, the anime halves joined under "Anime".
        val genres = CatalogRepository.page(Destination.Genres).rows.map { it.title }
        assertTrue("Drama" in genres && "Anime" in genres)
        assertTrue(CatalogRepository.fetchGenrePage("Drama", 1).isNotEmpty())
        assertTrue(CatalogRepository.search("glass harbor").any { it.title == "The Glass Harbor" })
        // What the network built is what the next start hydrates.
        val saved = CatalogDiskCache.load(app)!!
        assertEquals(movies.rows.map { it.id }, saved.movies.rows.map { it.id })
        assertEquals(home.spotlight.map { it.id }, saved.home.spotlight.map { it.id })
    }
}
