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
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.nio.ByteBuffer
import java.time.Duration

/**
 * The app started from its manifest as the device starts it (LumenApplication, the manifest's providers, then
 * MainActivity) and driven by the remote's keys: the start harness (StartAppTest) and the tests that walk the app.
 */
class StartedApp private constructor(private val controller: ActivityController<MainActivity>) {
    val activity: Activity = controller.get()

    companion object {
        /** Starts MainActivity and runs the main looper until the splash has handed over to LumenApp (or [limitMs]). */
        fun start(limitMs: Long = 90_000): StartedApp {
            // The native graphics runtime fills its table of Java classes on first use; first used from one of the
            // app's background threads it can fail there and abort the JVM, so it is used here first.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
            // The manifest's providers (FirebaseInitProvider, FileProvider), which the device creates at start and
            // Robolectric leaves alone; here they come after LumenApplication.onCreate, before MainActivity.
            DeviceServices.installProviders(ApplicationProvider.getApplicationContext())
            // Frames come only as the clock is advanced: the splash spinner never stops, and frames that advanced the
            // clock themselves would keep the looper busy for ever.
            ShadowChoreographer.setPaused(true)
            val controller = Robolectric.buildActivity(MainActivity::class.java).create()
            // Drawn in software (the splash's hardware layer would start the native render thread, which aborts here).
            controller.get().window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            val app = StartedApp(controller.start().postCreate(null).resume().visible())
            val started = System.currentTimeMillis()
            app.handedOver = app.runUntil(limitMs) {
                app.activity.findViewById<View>(R.id.iv_splash_loading) == null && app.find { it is ComposeView } != null
            }
            app.startMs = System.currentTimeMillis() - started
            return app
        }
    }

    var handedOver = false
        private set
    var startMs = 0L
        private set

    /** Runs the main looper (its clock advanced in steps) while the app's other threads work, until [done] or [limitMs]. */
    fun runUntil(limitMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + limitMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Drawn as the device draws each frame: Compose lays out changes inside its view only when it draws.
            if (activity.window.decorView.width > 0) draw()
            DeviceServices.completeDownloads(activity)
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** A key as the remote sends it; arrows the app leaves unhandled move the focus, as ViewRootImpl does. */
    fun press(code: Int) {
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

    /** Closes the activity and lets frames come by themselves again, as the tests that follow expect. */
    fun close() {
        controller.pause().stop().destroy()
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /** The window drawn; drawing lays out what the last frame composed, so texts read after it have their places. */
    fun draw(): Bitmap {
        val decor = activity.window.decorView
        val bitmap = frame?.takeIf { it.width == decor.width && it.height == decor.height }
            ?: Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { frame = it }
        bitmap.eraseColor(0)
        decor.draw(Canvas(bitmap))
        return bitmap
    }

    private var frame: Bitmap? = null

    /** The texts on screen (Views and Compose semantics) with their boxes, those in the focused node marked; drawn first. */
    fun texts(): List<Pair<Rect, String>> {
        draw()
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
        return texts.sortedWith(compareBy({ it.first.top }, { it.first.left }))
    }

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

    fun find(v: View = activity.window.decorView, test: (View) -> Boolean): View? =
        if (test(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), test) } }
}
