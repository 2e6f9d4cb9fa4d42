/*
 * Drives AuthGate's sign-in form inside a Robolectric activity. First it registers a fresh account
 * and signs out. Then it types credentials into the form's two EditTexts and invokes the Sign in
 * button's click action through Compose semantics. The sign-in works on other threads, so the test
 * polls the main looper until the error text is shown or onEnterApp has been called.
 */
package tv.lumen.browse.ui.auth

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.lumen.browse.data.AuthStore
import tv.lumen.browse.data.UserLibrary

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class AuthGateTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Applies pick to every view, depth first with the root included, and keeps the non-null
     * results.
     */
    private fun <T> views(v: View, pick: (View) -> T?): List<T> =
        listOfNotNull(pick(v)) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), pick) } } ?: emptyList())

    /**
     * Flattens a semantics subtree, with each node listed before its children.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)

    /**
     * Collects the unmerged semantics nodes of every Compose root found under the decor view.
     */
    private fun semantics(): List<SemanticsNode> =
        views(activity.window.decorView) { it as? RootForTest }.flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun shows(text: String) = semantics().any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    /** Runs the main looper while the sign-in works on its own threads, until [done] or 5 s. */
    private fun runUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    private fun signIn(email: String, password: String) {
        // The destructuring takes the first two EditTexts in tree order: the first gets the email
        // and the second the password. With fewer than two, it throws.
        views(activity.window.decorView) { it as? EditText }.let { (e, p) -> e.setText(email); p.setText(password) }
        // Idling lets the text changes reach the form before the click.
        shadowOf(Looper.getMainLooper()).idle()
        // single() requires exactly one clickable node whose subtree carries the text "Sign in".
        // None or several makes the test fail here.
        val button = semantics().single { n ->
            SemanticsActions.OnClick in n.config && nodes(n).any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Sign in" } == true }
        }
        button.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test fun wrongPasswordIsRefusedAndShownThenTheRightOneEnters() {
        // A random address keeps register from running into an account already in the store from
        // an earlier run.
        val email = "gate-${UUID.randomUUID()}@example.com"
        runBlocking {
            UserLibrary.init(activity.application)
            AuthStore.hydratePrefs(activity.application)
            // register returns null on success. Signing out afterwards makes the gate start with
            // no one signed in.
            assertNull(AuthStore.register(email, "secret1"))
            AuthStore.signOut()
        }
        var entered = 0
        activity.setContent { AuthGate(onEnterApp = { entered++ }, startAtSignIn = true) }
        shadowOf(Looper.getMainLooper()).idle()

        signIn(email, "secret2")
        assertTrue(runUntil { shows("Wrong email or password") })
        // A refused password must not enter the app.
        assertEquals(0, entered)

        signIn(email, "secret1")
        assertTrue(runUntil { entered == 1 })
        // Signing out leaves the shared store with no one signed in for later tests.
        AuthStore.signOut()
    }
}
