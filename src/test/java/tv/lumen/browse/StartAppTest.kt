package tv.lumen.browse

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import tv.lumen.browse.standin.StandInWeb
import java.io.File
import java.time.Duration

/**
 * The start (not part of the plain test run):
 *   mvn -B test -Dtest=StartAppTest [-Dkeys=DPAD_DOWN,DPAD_CENTER,BACK] [-Dsettle=3000]
 * starts the stand-in web, then the app from its manifest (LumenApplication, MainActivity), runs the main looper
 * until the splash has handed over to LumenApp, prints the texts on screen and saves target/start/00-start.png;
 * then presses each key in turn, printing and saving after each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartAppTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startStandIns() {
            StandInWeb.start()
        }
    }

    private val settleMs = System.getProperty("settle")?.toLongOrNull() ?: 3000L

    @Test
    fun start() {
        // By name, so that this compiles while MainActivity is still out of the compile.
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName("tv.lumen.browse.MainActivity") as Class<Activity>
        // The manifest's providers (FirebaseInitProvider, FileProvider), which the device creates at start and
        // Robolectric leaves alone; here they come after LumenApplication.onCreate, before MainActivity.
        DeviceServices.installProviders(ApplicationProvider.getApplicationContext())
        // Frames come only as the clock is advanced: the splash spinner never stops, and frames that advanced the
        // clock themselves would keep the looper busy for ever.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(activityClass).create()
        // Drawn in software (the splash's hardware layer would start the native render thread, which aborts here).
        controller.get().window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        val activity = controller.start().postCreate(null).resume().visible().get()
        val started = System.currentTimeMillis()
        val handedOver = runUntil(90_000) {
            activity.findViewById<View>(R.id.iv_splash_loading) == null && find(activity.window.decorView) { it is ComposeView } != null
        }
        println("---- splash ${if (handedOver) "handed over to LumenApp" else "still up"} after ${System.currentTimeMillis() - started} ms")
        runUntil(settleMs) { false }
        show(activity, "00-start")
        assertTrue("the splash did not hand over to LumenApp", handedOver)

        val keys = System.getProperty("keys").orEmpty().split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
        keys.forEachIndexed { i, key ->
            press(activity, KeyEvent.keyCodeFromString("KEYCODE_$key").takeIf { it != KeyEvent.KEYCODE_UNKNOWN }
                ?: error("unknown key $key"))
            runUntil(settleMs) { false }
            show(activity, "%02d-%s".format(i + 1, key))
        }
    }

    /** Runs the main looper (its clock advanced in steps) while the app's other threads work, until [done] or [limitMs]. */
    private fun runUntil(limitMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + limitMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            DeviceServices.completeDownloads(ApplicationProvider.getApplicationContext())
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** A key as the remote sends it; arrows the app leaves unhandled move the focus, as ViewRootImpl does. */
    private fun press(activity: Activity, code: Int) {
        val handled = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        val direction = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        )[code]
        if (!handled && direction != null) {
            val focused = activity.window.decorView.findFocus()
            if (focused == null) activity.window.decorView.restoreDefaultFocus()
            else focused.focusSearch(direction)?.requestFocus(direction)
        }
        shadowOf(Looper.getMainLooper()).idle()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun show(activity: Activity, name: String) {
        val decor = activity.window.decorView
        val window = Rect(0, 0, decor.width, decor.height)
        val texts = ArrayList<Pair<Rect, String>>()
        fun walk(v: View) {
            if (!v.isShown) return
            val at = IntArray(2).also { v.getLocationInWindow(it) }
            val box = Rect(at[0], at[1], at[0] + v.width, at[1] + v.height)
            if (v is TextView && v.text.isNotBlank() && Rect.intersects(box, window)) {
                texts += box to v.text.toString() + if (v.isFocused) "  <focused>" else ""
            }
            if (v is RootForTest) semantics(v.semanticsOwner.unmergedRootSemanticsNode, window, false, texts)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(decor)
        println("---- screen $name (focus: ${decor.findFocus()?.javaClass?.simpleName})")
        texts.sortedWith(compareBy({ it.first.top }, { it.first.left })).forEach { (box, text) ->
            println("  [${box.left},${box.top}] $text")
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- saved ${file.absolutePath}")
        val asked = StandInWeb.served.drop(seen).also { seen += it.size }
        val failed = asked.filter { !it.startsWith("2") }
        println("---- stand-in web: ${asked.size} requests, ${failed.size} not 2xx" + failed.take(20).joinToString("") { "\n  $it" })
    }

    private var seen = 0

    /** Compose texts (Text, EditableText) of the nodes placed inside the window; those in the focused node marked. */
    private fun semantics(node: SemanticsNode, window: Rect, inFocused: Boolean, out: MutableList<Pair<Rect, String>>) {
        val focused = inFocused || node.config.getOrNull(SemanticsProperties.Focused) == true
        val b = node.boundsInWindow
        val box = Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt())
        val text = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        ).filter { it.isNotBlank() }.joinToString(" ")
        if (text.isNotEmpty() && node.layoutInfo.isPlaced && Rect.intersects(box, window)) {
            out += box to text + if (focused) "  <focused>" else ""
        }
        node.children.forEach { semantics(it, window, focused, out) }
    }

    private fun find(v: View, test: (View) -> Boolean): View? =
        if (test(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), test) } }
}
