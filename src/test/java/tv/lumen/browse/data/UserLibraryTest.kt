package tv.lumen.browse.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserLibraryTest {
    @Before fun guest() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        UserLibrary.init(app)
        AuthStore.hydratePrefs(app)
        AuthStore.signOut()
        UserLibrary.clearRecentQueries()
    }

    /** Leaves an empty guest library to the tests that run after these in this JVM. */
    @After fun emptyGuest() {
        AuthStore.signOut()
        UserLibrary.clearMyBoardData()
        UserLibrary.myListItems().forEach { UserLibrary.toggleList(it) }
    }

    @Test fun recentQueriesKeepTheThreeNewestOnceEachTrimmed() {
        listOf("  Dune  ", "alien", "   ", "x".repeat(100), "DUNE", "Heat").forEach {
            UserLibrary.addRecentQuery(it)
            Thread.sleep(2)
        }
        // "DUNE" refreshed the first spelling; "alien" is the oldest of four and drops out.
        assertEquals(listOf("Heat", "Dune", "x".repeat(80)), UserLibrary.recentQueryStrings())
    }

    /** Signing in merges the guest's progress into the account's: the newer entry wins. */
    @Test fun signInKeepsTheNewerOfGuestAndAccountProgress() = runBlocking {
        val show = CatalogItem(id = "tv-${UUID.randomUUID()}", title = "Dark")
        val email = "merge-${UUID.randomUUID()}@example.com"
        assertNull(AuthStore.register(email, "secret1"))
        UserLibrary.upsertProgress(show, 1, 1, "Secrets", 1_200_000L, 3_000_000L)
        AuthStore.signOut()
        assertNull(UserLibrary.episodeProgressFor(show.id, 1, 1))
        Thread.sleep(2)
        UserLibrary.upsertProgress(show, 1, 1, "Secrets", 300_000L, 3_000_000L)
        assertNull(AuthStore.signIn(email, "secret1"))
        assertEquals(300_000L, UserLibrary.episodeProgressFor(show.id, 1, 1)?.positionMs)
        assertEquals(300_000L, UserCloudStore.fetchLibrary(AuthStore.uid()!!).watch["${show.id}:1:1"]?.positionMs)
    }

    /**
     * Leaving the account for a guest while a list change waits to be pushed leaves the account's
     * cloud copy alone, and a History cleared there stays cleared when the account is bound again.
     */
    @Test fun leavingTheAccountDropsItsPendingPushAndClearedHistoryStaysCleared() = runBlocking {
        val show = CatalogItem(id = "tv-${UUID.randomUUID()}", title = "Dark")
        val key = "${show.id}:1:1"
        assertNull(AuthStore.register("leave-${UUID.randomUUID()}@example.com", "secret1"))
        val uid = AuthStore.uid()!!
        UserLibrary.upsertProgress(show, 1, 1, "Secrets", 1_200_000L, 3_000_000L, syncCloud = true)
        withTimeout(2_000) { while (UserCloudStore.fetchLibrary(uid).watch[key] == null) delay(20) }
        UserLibrary.clearHistory()
        UserLibrary.toggleList(show)
        AuthStore.continueAsGuest()
        delay(3_500)
        assertEquals(1_200_000L, UserCloudStore.fetchLibrary(uid).watch[key]?.positionMs)

        UserLibrary.bindAccount(uid, mergeGuestLocal = false, pullCloud = false)
        assertEquals(emptyList<String>(), UserLibrary.history().map { it.key })
        assertEquals(listOf(key), UserLibrary.continueWatching().map { it.key })
    }
}
