package tv.lumen.browse

import android.graphics.Bitmap
import android.view.KeyEvent
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.lumen.browse.standin.StandInWeb
import java.io.File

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
        val app = StartedApp.start()
        println("---- splash ${if (app.handedOver) "handed over to LumenApp" else "still up"} after ${app.startMs} ms")
        app.runUntil(settleMs) { false }
        show(app, "00-start")
        assertTrue("the splash did not hand over to LumenApp", app.handedOver)

        val keys = System.getProperty("keys").orEmpty().split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
        keys.forEachIndexed { i, key ->
            app.press(KeyEvent.keyCodeFromString("KEYCODE_$key").takeIf { it != KeyEvent.KEYCODE_UNKNOWN }
                ?: error("unknown key $key"))
            app.runUntil(settleMs) { false }
            show(app, "%02d-%s".format(i + 1, key))
        }
    }

    private fun show(app: StartedApp, name: String) {
        val texts = app.texts()
        println("---- screen $name (focus: ${app.activity.window.decorView.findFocus()?.javaClass?.simpleName})")
        texts.forEach { (box, text) -> println("  [${box.left},${box.top}] $text") }
        val file = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { app.draw().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- saved ${file.absolutePath}")
        val asked = StandInWeb.served.drop(seen).also { seen += it.size }
        val failed = asked.filter { !it.startsWith("2") }
        println("---- stand-in web: ${asked.size} requests, ${failed.size} not 2xx" + failed.take(20).joinToString("") { "\n  $it" })
    }

    private var seen = 0
}
