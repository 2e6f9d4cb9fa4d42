/*
 * Stores subtitle appearance (background opacity, text color, text size, vertical offset) in a
 * private SharedPreferences file. init must run before load or save have any effect; until then
 * load returns defaults and save does nothing. On the first load, each V2 flag resets its stored
 * value once, and save always sets both flags so that saved values survive.
 */
package tv.lumen.browse.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

object SubtitlePrefs {
    private const val Prefs = "lumen_subtitle_prefs"
    private const val KeyBg = "bg_opacity"
    private const val KeyColor = "text_color"
    private const val KeyOffset = "vertical_offset_dp"
    private const val KeyOffsetV2 = "vertical_offset_v2"
    private const val KeySize = "text_sp"
    private const val KeySizeV2 = "text_sp_v2"
    const val DefaultTextSp = 28
    const val DefaultVerticalOffsetDp = 0

    data class Appearance(
        val bgOpacity: Float = 0.55f,
        val textColorArgb: Int = Color.White.toArgb(),
        val textSp: Int = DefaultTextSp,
        val verticalOffsetDp: Int = DefaultVerticalOffsetDp,
    ) {
        val textColor: Color get() = Color(textColorArgb)
    }

    /**
     * Set once by init and read by load and save; null means init has not run.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs != null) return
        // Keeps the application context, so the caller's context is not held.
        prefs = context.applicationContext.getSharedPreferences(Prefs, Context.MODE_PRIVATE)
    }

    fun load(): Appearance {
        val p = prefs ?: return Appearance()
        // If the flag is missing, any older stored offset is overwritten with the default. Because
        // apply updates the in-memory map at once, the read just below already sees that default.
        if (!p.getBoolean(KeyOffsetV2, false)) {
            p.edit()
                .putBoolean(KeyOffsetV2, true)
                .putInt(KeyOffset, DefaultVerticalOffsetDp)
                .apply()
        }
        val offset = p.getInt(KeyOffset, DefaultVerticalOffsetDp)
        if (!p.getBoolean(KeySizeV2, false)) {
            p.edit()
                .putBoolean(KeySizeV2, true)
                .putInt(KeySize, DefaultTextSp)
                .apply()
        }
        val size = p.getInt(KeySize, DefaultTextSp)
        // Missing keys fall back to 0.55 opacity and white text, matching the defaults in
        // Appearance.
        return Appearance(
            bgOpacity = p.getFloat(KeyBg, 0.55f),
            textColorArgb = p.getInt(KeyColor, Color.White.toArgb()),
            textSp = size,
            verticalOffsetDp = offset,
        )
    }

    fun save(appearance: Appearance) {
        prefs?.edit()
            ?.putFloat(KeyBg, appearance.bgOpacity)
            ?.putInt(KeyColor, appearance.textColorArgb)
            ?.putInt(KeySize, appearance.textSp)
            ?.putBoolean(KeySizeV2, true)
            ?.putInt(KeyOffset, appearance.verticalOffsetDp)
            ?.putBoolean(KeyOffsetV2, true)
            ?.apply()
    }
}
