/*
 * Checks what reaches the Firestore users/{uid} document as an account registers, edits its
 * profile and changes its library. guest() signs out after loading UserLibrary and AuthStore
 * state, and emptyGuest() empties the guest library afterwards. Each test registers a fresh random
 * email, so documents from earlier runs do not collide. userDoc reads with Source.SERVER so
 * results come from the backend, not the local cache. Reads back through
 * UserCloudStore.fetchLibrary and fetchProfile confirm that the stored shape parses.
 */
package tv.lumen.browse.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserCloudStoreTest {
    /**
     * The id contains a slash and a dot. The document keys it as "tmdb_603_m" in myList.
     */
    private val movie = CatalogItem(id = "tmdb/603.m", title = "The Matrix", year = "1999")
    private val show = CatalogItem(id = "tv-1399", title = "Game of Thrones")

    @Before fun guest() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        UserLibrary.init(app)
        AuthStore.hydratePrefs(app)
        AuthStore.signOut()
    }

    private fun userDoc(uid: String): DocumentSnapshot = runBlocking {
        FirebaseFirestore.getInstance().collection("users").document(uid).get(Source.SERVER).await()
    }

    /** Leaves an empty guest library to the tests that run after these in this JVM. */
    @After fun emptyGuest() {
        AuthStore.signOut()
        UserLibrary.clearMyBoardData()
        UserLibrary.myListItems().forEach { UserLibrary.toggleList(it) }
    }

    @Test fun registerWritesTheUserDocumentAndLaterWritesMerge() = runBlocking {
        // A random UUID keeps each registration unique.
        val email = "doc-${UUID.randomUUID()}@example.com"
        // register returns null on success and an error otherwise, the same as saveProfile and
        // signIn.
        assertNull(AuthStore.register(email, "secret1"))
        val uid = AuthStore.uid()!!
        val created = userDoc(uid)
        assertEquals(email, created.getString("email"))
        // A new document starts with avatarId 1 and adult titles hidden.
        assertEquals(1L, created.getLong("avatarId"))
        assertEquals(false, created.getBoolean("showAdult18"))
        assertTrue(created.get("createdAt") is Timestamp)

        // Avatar 2 is passed here, and the document later holds 3.
        assertNull(AuthStore.saveProfile("Neo", 2))
        UserCloudStore.updateContentPrefs(uid, true)
        val merged = userDoc(uid)
        assertEquals("Neo", merged.getString("displayName"))
        assertEquals(3L, merged.getLong("avatarId"))
        assertEquals(email, merged.getString("email"))
        // An unchanged createdAt and email show that the later writes merged into the document
        // instead of replacing it.
        assertEquals(created.get("createdAt"), merged.get("createdAt"))
        assertTrue(merged.contains("watchProgress"))
        assertEquals(true, UserCloudStore.fetchProfile(uid)?.showAdult18)
    }

    /** The guest's list and progress go into the new account and up to its document. */
    @Test fun guestLibraryIsMergedIntoTheAccountAndPushedInTheDocumentShape() = runBlocking {
        // toggleList flips membership, so the movie is added only when it is absent.
        if (!UserLibrary.isOnList(movie.id)) UserLibrary.toggleList(movie)
        // The arguments are season 1, episode 2, the episode title, a 60-second position and a
        // one-hour duration.
        UserLibrary.upsertProgress(show, 1, 2, "The Kingsroad", 60_000L, 3_600_000L)
        assertNull(AuthStore.register("guest-${UUID.randomUUID()}@example.com", "secret1"))
        val uid = AuthStore.uid()!!
        assertTrue(UserLibrary.isOnList(movie.id))
        // After register, the guest's list and progress remain visible under the account.
        assertEquals(60_000L, UserLibrary.episodeProgressFor(show.id, 1, 2)?.positionMs)

        val doc = userDoc(uid)
        val listed = (doc.get("myList") as Map<*, *>)["tmdb_603_m"] as Map<*, *>
        assertEquals(movie.id, listed["id"])
        assertTrue(listed["addedAt"] is Long)
        // Progress is keyed as id:season:episode, so "tv-1399:1:2".
        val watched = (doc.get("watchProgress") as Map<*, *>)["tv-1399:1:2"] as Map<*, *>
        assertEquals(listOf(1L, 2L, 60_000L), listOf(watched["season"], watched["episode"], watched["positionMs"]))
        assertTrue((doc.get("watchHistory") as Map<*, *>).containsKey("tv-1399"))
        // The lifetime total is at least the 60 seconds of progress pushed.
        assertTrue(doc.getLong("lifetimeWatchMs")!! >= 60_000L)

        // The query is stored under the trimmed, lowercased key "blade runner" while keeping
        // "Blade Runner" as typed. The push is asynchronous, so the document is polled every 20 ms
        // for up to two seconds.
        UserLibrary.addRecentQuery("  Blade Runner ")
        val recent = withTimeout(2_000) {
            // The dotted path reads the "blade runner" entry inside the recentQueries map.
            while (!userDoc(uid).contains("recentQueries.blade runner")) delay(20)
            userDoc(uid).get("recentQueries.blade runner") as Map<*, *>
        }
        assertEquals("Blade Runner", recent["query"])
        assertTrue(recent["at"] is Long)

        // Reading the pushed document back yields the movie's title and the episode title.
        val back = UserCloudStore.fetchLibrary(uid)
        assertEquals(movie.title, back.myList[movie.id]?.title)
        assertEquals("The Kingsroad", back.watch["tv-1399:1:2"]?.episodeTitle)
    }

    /** A later push of the recent queries replaces the stored three rather than adding to them. */
    @Test fun recentQueriesStayAtThreeAcrossPushes() = runBlocking {
        assertNull(AuthStore.register("queries-${UUID.randomUUID()}@example.com", "secret1"))
        val uid = AuthStore.uid()!!
        // Each map goes from query to time. The second push drops "Alien" and adds "Dune", so the
        // stored set is replaced rather than extended.
        UserCloudStore.pushRecentQueries(uid, mapOf("Alien" to 1L, "Brazil" to 2L, "Casablanca" to 3L))
        UserCloudStore.pushRecentQueries(uid, mapOf("Brazil" to 2L, "Casablanca" to 3L, "Dune" to 4L))
        assertEquals(setOf("Brazil", "Casablanca", "Dune"), UserCloudStore.fetchLibrary(uid).recentQueries.keys)
    }
}
