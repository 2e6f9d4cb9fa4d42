package tv.lumen.browse.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserLibraryTest {
    @Before fun guest() {
        UserLibrary.init(ApplicationProvider.getApplicationContext())
        UserLibrary.unbindToGuest()
        UserLibrary.clearRecentQueries()
    }

    @Test fun recentQueriesKeepTheThreeNewestOnceEachTrimmed() {
        listOf("  Dune  ", "alien", "   ", "x".repeat(100), "DUNE", "Heat").forEach {
            UserLibrary.addRecentQuery(it)
            Thread.sleep(2)
        }
        // "DUNE" refreshed the first spelling; "alien" is the oldest of four and drops out.
        assertEquals(listOf("Heat", "Dune", "x".repeat(80)), UserLibrary.recentQueryStrings())
    }
}
