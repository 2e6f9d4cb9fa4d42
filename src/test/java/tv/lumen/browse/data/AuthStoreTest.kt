/*
 * Tests AuthStore's email accounts and guest mode against UserLibrary, whose uid follows the
 * signed-in account and is null when signed out. Each test starts signed out on the test
 * Application and, after it, signs out again and empties the guest's board and list. register and
 * signIn return null on success and a message for the user otherwise. Each email carries a random
 * UUID, so every run registers a new address.
 */
package tv.lumen.browse.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class AuthStoreTest {
    @Before fun signedOut() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        UserLibrary.init(app)
        AuthStore.hydratePrefs(app)
        AuthStore.signOut()
    }

    /** Leaves an empty guest library to the tests that run after these in this JVM. */
    @After fun emptyGuest() {
        AuthStore.signOut()
        UserLibrary.clearMyBoardData()
        // toggleList on an item that is in the list takes it out, so this empties My List.
        UserLibrary.myListItems().forEach { UserLibrary.toggleList(it) }
    }

    @Test fun registerSignOutWrongPasswordRefusedThenSignIn() = runBlocking {
        val email = "viewer-${UUID.randomUUID()}@example.com"
        assertNull(AuthStore.register(email, "secret1"))
        val uid = AuthStore.uid()
        assertTrue(AuthStore.isLoggedIn())
        assertEquals(uid, UserLibrary.uid())

        AuthStore.signOut()
        assertFalse(AuthStore.isLoggedIn())
        assertNull(UserLibrary.uid())
        assertEquals("Wrong email or password", AuthStore.signIn(email, "secret2"))
        assertFalse(AuthStore.isLoggedIn())

        // Sign-in with the upper-cased address succeeds on the same uid, so the account lookup
        // ignores case, while email() gives back the address as it was registered.
        assertNull(AuthStore.signIn(email.uppercase(), "secret1"))
        assertEquals(uid, AuthStore.uid())
        assertEquals(email, AuthStore.email())
    }

    @Test fun registerAndSignInErrorsNameTheCase() = runBlocking {
        val email = "taken-${UUID.randomUUID()}@example.com"
        assertNull(AuthStore.register(email, "secret1"))
        AuthStore.signOut()
        assertEquals("An account with this email already exists", AuthStore.register(email, "secret9"))
        assertEquals("No account was found, register", AuthStore.signIn("nobody-$email", "secret1"))
        assertFalse(AuthStore.isLoggedIn())
    }

    /** A guest choice made while the Firebase user is kept holds after a restart. */
    @Test fun guestChoiceSurvivesARestart() = runBlocking {
        assertNull(AuthStore.register("restart-${UUID.randomUUID()}@example.com", "secret1"))
        AuthStore.continueAsGuest()
        // sessionBound is a private static field, read and written by reflection; setting it to
        // false lets init run as it would at a new start, and the finally puts the old value back
        // for the tests that follow.
        val bound = AuthStore::class.java.getDeclaredField("sessionBound").apply { isAccessible = true }
        val was = bound.getBoolean(null)
        try {
            bound.setBoolean(null, false) // a new process
            AuthStore.init(ApplicationProvider.getApplicationContext<Application>())
            // The guest choice wins over the kept Firebase user: after init, AuthStore is not
            // logged in and UserLibrary has no uid.
            assertFalse(AuthStore.isLoggedIn())
            assertNull(UserLibrary.uid())
        } finally {
            bound.setBoolean(null, was)
        }
    }
}
