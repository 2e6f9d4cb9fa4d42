package tv.lumen.browse.ui.auth

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.lumen.browse.data.AuthStore
import tv.lumen.browse.data.UserLibrary

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class AuthGateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun signIn(email: String, password: String) {
        compose.runOnUiThread {
            editTexts(activity.window.decorView).let { (e, p) -> e.setText(email); p.setText(password) }
        }
        compose.onNode(hasClickAction() and hasAnyDescendant(hasText("Sign in"))).performClick()
    }

    @Test fun wrongPasswordIsRefusedAndShownThenTheRightOneEnters() {
        val email = "gate-${UUID.randomUUID()}@example.com"
        runBlocking {
            UserLibrary.init(activity.application)
            AuthStore.hydratePrefs(activity.application)
            assertNull(AuthStore.register(email, "secret1"))
            AuthStore.signOut()
        }
        var entered = 0
        activity.setContent { AuthGate(onEnterApp = { entered++ }, startAtSignIn = true) }

        signIn(email, "secret2")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Wrong email or password")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, entered)

        signIn(email, "secret1")
        compose.waitUntil(5_000) { entered == 1 }
        AuthStore.signOut()
    }
}
