package tv.lumen.browse.ui

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives a screen set into [activity] as the remote does: keys, the looper run while the app's threads work, shown texts. */
class ComposeScreens(val activity: ComponentActivity) {
    fun settle(ms: Long = 400, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + 20_000
        var idled = 0L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            layOut()
            idled += 50
            if (until()) return true
            if (idled >= ms && ms > 0) return false
            Thread.sleep(10)
        }
        return false
    }

    /** Lays out what the frame composed, as a device's draw pass does (Robolectric draws nothing; Compose lays out inner changes only when drawn). */
    fun layOut(v: View = activity.window.decorView) {
        if (v is RootForTest) v.measureAndLayoutForTest()
        if (v is ViewGroup) (0 until v.childCount).forEach { layOut(v.getChildAt(it)) }
    }

    fun settleUntil(test: () -> Boolean) = settle(0, test)

    fun press(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }

    /** Texts shown by Views and by Compose nodes. */
    fun texts(v: View = activity.window.decorView): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (if (v is RootForTest) nodeTexts(v.semanticsOwner.unmergedRootSemanticsNode) else emptyList()) +
            (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodeTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { nodeTexts(it) }

    fun view(v: View = activity.window.decorView, test: (View) -> Boolean): View? =
        if (test(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { view(g.getChildAt(it), test) } }
}
