/*
 * Builds catalog content with SourceCatalogClient over StandInWeb and checks it against
 * VidsparkIndex. Each case first awaits VidsparkIndex.ensureReady, because carried() asks that
 * index whether a title is available. The cases cover the home shelves and spotlight, paging of a
 * row, a row-id suffix that picks movies or series, and search filtering.
 */
package tv.lumen.browse.data.catalog

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.Destination
import tv.lumen.browse.data.SubjectTypeMovie
import tv.lumen.browse.data.SubjectTypeTv
import tv.lumen.browse.data.isAnime
import tv.lumen.browse.data.vidspark.VidsparkIndex
import tv.lumen.browse.standin.StandInWeb

/** The catalog rows, paging and search as SourceCatalogClient builds them over the stand-in web. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SourceCatalogClientTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startWeb() {
            StandInWeb.start()
        }
    }

    private val catalog = SourceCatalogClient()

    /**
     * Blocks until the index is loaded. carried() checks made before this point would not test
     * anything.
     */
    private fun ready() = runBlocking { VidsparkIndex.ensureReady(ApplicationProvider.getApplicationContext()) }

    /**
     * The id is parsed as an Int, and the item's type selects the series or movie side of the
     * index.
     */
    private fun CatalogItem.carried() = VidsparkIndex.allows(id.toInt(), subjectType == SubjectTypeTv)

    @Test
    fun homeCatalogShelvesHoldIndexedTitlesOfTheirKind() = runBlocking {
        ready()
        val home = catalog.homeCatalog()
        val byId = home.sections.associateBy { it.id }
        // All four shelf ids must be present. The key list is the failure message.
        assertTrue(byId.keys.toString(), listOf("popular-1", "popular-2", "new-releases", "genre-Drama").all { it in byId })
        assertTrue(byId.getValue("popular-1").allItems.all { it.subjectType == SubjectTypeMovie && it.carried() })
        assertTrue(byId.getValue("popular-2").allItems.all { it.subjectType == SubjectTypeTv && it.carried() })
        // Genre rows mix both kinds; only anime may pass without the index; no documentaries.
        val drama = byId.getValue("genre-Drama").allItems
        // Both type codes appear in the one genre row.
        assertEquals(setOf(1, 2), drama.map { it.subjectType }.toSet())
        // Every shelf item is carried by the index unless it is anime, which passes without it.
        assertTrue(home.sections.flatMap { it.allItems }.all { it.carried() || it.isAnime })
        assertFalse(home.sections.flatMap { it.allItems }.any { it.genres.contains("Documentary") })
        // Every spotlight item has a backdrop.
        assertTrue(home.spotlight.isNotEmpty() && home.spotlight.all { it.backdropUrl.isNotBlank() })
    }

    @Test
    fun pagedRowsPageForwardAndGenreSuffixPicksTheSide() = runBlocking {
        ready()
        val first = catalog.pagedRowItems("popular-1", Destination.Movies, 1)
        val second = catalog.pagedRowItems("popular-1", Destination.Movies, 2)
        assertTrue(first.isNotEmpty() && second.isNotEmpty())
        // Pages 1 and 2 share no ids, so paging moves forward instead of repeating.
        assertTrue(first.map { it.id }.intersect(second.map { it.id }.toSet()).isEmpty())
        // Page 0 yields nothing, so paging starts at 1.
        assertTrue(catalog.pagedRowItems("popular-1", Destination.Movies, 0).isEmpty())
        // The "-series" and "-movies" suffixes pick the kind even though the destination is Home.
        val series = catalog.pagedRowItems("genre-drama-series", Destination.Home, 1)
        val movies = catalog.pagedRowItems("genre-drama-movies", Destination.Home, 1)
        assertTrue(series.isNotEmpty() && series.all { it.subjectType == SubjectTypeTv })
        assertTrue(movies.isNotEmpty() && movies.all { it.subjectType == SubjectTypeMovie })
        // "Saltwater Kings" (a popular drama the index does not carry) is kept out.
        assertFalse(movies.any { it.title == "Saltwater Kings" })
    }

    @Test
    fun searchFindsTitlesByNameAndDropsUncarriedOnes() = runBlocking {
        ready()
        // A partial, lowercase query matches the full title.
        assertEquals(listOf("The Glass Harbor"), catalog.searchItems("glass harb").map { it.title })
        assertEquals(emptyList<String>(), catalog.searchItems("fault lines").map { it.title })
        // A blank query returns no results.
        assertTrue(catalog.searchItems("   ").isEmpty())
    }
}
