/*
 * Fills two hero views from a CatalogItem: a metadata row of badge, star and text views joined by
 * bullet separators, and a watch-progress line with a proportional bar. bind builds a signature
 * from every value it could show and stores it as a view tag, so rebinding unchanged data keeps
 * the existing children. bindWatchProgress styles the progress label with spans and sizes the fill
 * view against a fixed maximum width. The font helpers cache the first typeface they resolve in
 * volatile fields shared across calls.
 */
package tv.lumen.browse.ui.browse.leanback

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import tv.lumen.browse.R
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.ui.components.qualityDisplayLabel

/**
 * Rebuilds the hero’s metadata row: quality badge, rating, runtime, year, genres, and optional watch progress.
 */
object HeroMetaRowBinder {

    /**
     * Key under which bind stores the row's last signature.
     */
    private const val META_SIGNATURE_TAG = 311505468

    fun bind(
        row: LinearLayout,
        context: Context,
        item: CatalogItem,
        showRuntime: Boolean = true,
        showWatchProgress: Boolean = false
    ) {
        // Progress is looked up only when requested; otherwise progressLabel is null and drops out
        // of both the signature and the row.
        val progress = if (showWatchProgress) UserLibrary.progressFor(item.id) else null
        val progressLabel = progress?.progressLabel
        // A blank runtime or one equal to "TV" in any case counts as missing, so it adds neither
        // text nor a separator.
        val runtimeText = item.runtime.takeIf { it.isNotBlank() && !it.equals("TV", ignoreCase = true) }
        // A runtime hidden by showRuntime contributes an empty field, so the signature only
        // changes when the rendered row would.
        val signature = buildString {
            append(item.quality)
            append('|')
            append(item.rating)
            append('|')
            append(if (showRuntime) runtimeText.orEmpty() else "")
            append('|')
            append(item.year)
            append('|')
            append(item.genres)
            append('|')
            append(progressLabel.orEmpty())
        }
        // The childCount check still rebuilds a row whose children were cleared elsewhere while
        // its tag matched.
        if (row.getTag(META_SIGNATURE_TAG) == signature && row.childCount > 0) return
        row.setTag(META_SIGNATURE_TAG, signature)
        row.removeAllViews()

        if (item.quality.isNotBlank()) {
            addQualityBadge(context, row, item.quality)
        }
        if (item.rating.isNotBlank()) {
            // A segment adds a leading separator only when something precedes it, so the row never
            // starts with a bullet.
            if (row.childCount > 0) addSeparator(context, row)
            addRating(context, row, item.rating)
        }
        if (showRuntime && runtimeText != null) {
            if (row.childCount > 0) addSeparator(context, row)
            addText(context, row, runtimeText)
        }

        if (item.year.isNotBlank()) {
            if (row.childCount > 0) addSeparator(context, row)
            addText(context, row, item.year)
            // Year and genres share one separator: the year adds it when genres follow, and genres
            // add their own only without a year, so a rating plus genres with a blank year renders
            // as rating • genres.
            if (item.genres.isNotBlank()) addSeparator(context, row)
        }
        if (item.genres.isNotBlank()) {
            if (item.year.isBlank() && row.childCount > 0) addSeparator(context, row)
            addText(context, row, item.genres)
        }

        if (!progressLabel.isNullOrBlank()) {
            if (row.childCount > 0) addSeparator(context, row)
            val progressView = TextView(context).apply {
                text = progressLabel
                setTextColor(context.resources.getColor(R.color.lumen_lime, null))
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
            }
            row.addView(progressView)
        }
    }

    private fun addText(c: Context, layout: LinearLayout, text: String, dim: Boolean = false) {
        val tv = TextView(c).apply {
            this.text = text
            setTextColor(c.resources.getColor(if (dim) R.color.lumen_text_secondary else R.color.lumen_text_primary, null))
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
        }
        layout.addView(tv)
    }

    private fun addSeparator(c: Context, layout: LinearLayout) {
        val sep = TextView(c).apply {
            text = "•"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            // Ten dp of padding on each side, converted with the display density: 20 px at density
            // 2.
            val dp = 10f * resources.displayMetrics.density
            val pad = dp.toInt()
            setPadding(pad, 0, pad, 0)
        }
        layout.addView(sep)
    }

    private fun addQualityBadge(c: Context, layout: LinearLayout, quality: String) {
        val upper = qualityDisplayLabel(quality)
        // A non-blank quality can still map to no label; then no badge is added, and a following
        // rating adds no separator because the row is still empty.
        if (upper.isNullOrBlank()) return
        val density = c.resources.displayMetrics.density
        val badge = TextView(c).apply {
            text = upper
            setTextColor(c.resources.getColor(R.color.lumen_on_lime, null))
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            val vPad = (3f * density).toInt()
            val hPad = (6f * density).toInt()
            setPadding(hPad, vPad, hPad, vPad)
            background = GradientDrawable().apply {
                setColor(c.resources.getColor(R.color.lumen_text_primary, null))
                cornerRadius = 4f * density
            }
        }
        badge.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = (1f * density).toInt()
            }
        layout.addView(badge)
    }

    private fun addRating(c: Context, layout: LinearLayout, rating: String) {
        val density = c.resources.displayMetrics.density
        val starSize = (12f * density).toInt()
        val star = ImageView(c).apply {
            setImageResource(R.drawable.ic_meta_star)
            layoutParams =
                LinearLayout.LayoutParams(starSize, starSize).apply {
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    marginEnd = (4f * density).toInt()
                }
            // The star is decorative; accessibility services read only the rating text after it.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        layout.addView(star)
        addText(c, layout, rating)
    }

    /**
     * Volatile makes a stored typeface visible to other threads; no lock is taken, so two threads
     * can both load a font before either stores it.
     */
    @Volatile private var cachedRegular: Typeface? = null
    @Volatile private var cachedMedium: Typeface? = null
    @Volatile private var cachedSemiBold: Typeface? = null
    @Volatile private var cachedBold: Typeface? = null

    /**
     * Loads through the application context; a failure is caught, returns null and is not cached,
     * so the next call tries again.
     */
    private fun regularFont(context: Context): Typeface? {
        if (cachedRegular != null) return cachedRegular
        val tf = runCatching {
            ResourcesCompat.getFont(context.applicationContext, R.font.outfit_regular)
        }.getOrNull()
        if (tf != null) cachedRegular = tf
        return tf
    }

    private fun mediumFont(context: Context, fallback: Typeface?): Typeface? {
        if (cachedMedium != null) return cachedMedium
        val tf = runCatching {
            ResourcesCompat.getFont(context.applicationContext, R.font.outfit_medium)
        }.getOrNull() ?: fallback
        if (tf != null) cachedMedium = tf
        return tf
    }

    /**
     * When loading fails, the fallback is made bold with Typeface.create, so a face is normally
     * still returned and cached.
     */
    private fun semiBoldFont(context: Context, fallback: Typeface?): Typeface? {
        if (cachedSemiBold != null) return cachedSemiBold
        val tf = runCatching {
            ResourcesCompat.getFont(context.applicationContext, R.font.outfit_semibold)
        }.getOrNull() ?: Typeface.create(fallback, Typeface.BOLD)
        if (tf != null) cachedSemiBold = tf
        return tf
    }

    private fun boldFont(context: Context, fallback: Typeface?): Typeface? {
        if (cachedBold != null) return cachedBold
        val tf = runCatching {
            ResourcesCompat.getFont(context.applicationContext, R.font.outfit_bold)
        }.getOrNull() ?: Typeface.create(fallback, Typeface.BOLD)
        if (tf != null) cachedBold = tf
        return tf
    }

    fun bindWatchProgress(
        container: View,
        textView: TextView,
        trackView: View,
        fillView: View,
        context: Context,
        item: CatalogItem
    ): Boolean {
        // With no progress entry the whole container is hidden and false tells the caller nothing
        // is shown.
        val entry = UserLibrary.progressFor(item.id) ?: run {
            container.visibility = View.GONE
            return false
        }
        val regular = Typeface.DEFAULT
        val bold = Typeface.DEFAULT_BOLD

        val textPrimary = context.resources.getColor(R.color.lumen_text_primary, null)
        val textSecond = context.resources.getColor(R.color.lumen_text_secondary, null)
        val lime = context.resources.getColor(R.color.lumen_lime, null)

        val spannable = SpannableStringBuilder()
        // Each run gets its own color span, plus a typeface span when one is given; exclusive
        // bounds keep later runs from inheriting them.
        fun append(s: String, color: Int, tf: android.graphics.Typeface?) {
            val start = spannable.length
            spannable.append(s)
            spannable.setSpan(ForegroundColorSpan(color), start, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (tf != null) spannable.setSpan(CustomTypefaceSpan(tf), start, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        append("Watched:  ", textPrimary, bold)
        entry.seasonEpisodeBracket?.let { append(it + "  ", textPrimary, bold) }
        append(entry.positionLabel, lime, bold)
        // Duration text appears only for a positive duration, matching the track, which is hidden
        // otherwise.
        if (entry.durationMs > 0) {
            append(" / " + entry.durationLabel, textSecond, regular)
        }
        textView.text = spannable

        // Progress bar: rounded translucent track with a lime fill.
        val density = context.resources.displayMetrics.density
        val corners = 1.5f * density
        // Backgrounds are created once per view and reused on later binds, so colors and corners
        // are fixed at the first bind.
        if (trackView.background == null) {
            trackView.background = GradientDrawable().apply {
                setColor(0x33FFFFFF)
                cornerRadius = corners
            }
        }
        if (fillView.background == null) {
            fillView.background = GradientDrawable().apply {
                setColor(lime)
                cornerRadius = corners
            }
        }

        val maxFillPx = (200f * density).toInt()
        // The fill is the fraction of a 200 dp maximum, floored at 4 dp so tiny progress stays
        // visible: at density 2, fraction 0.5 gives 200 of 400 px and 0.001 rises to 8 px; zero
        // duration gives 0.
        val fillPx = if (entry.durationMs > 0) {
            (maxFillPx * entry.progressFraction).toInt().coerceIn((4f * density).toInt(), maxFillPx)
        } else 0
        val flp = fillView.layoutParams
        // Params are reassigned only when the width changes, avoiding a layout request on
        // identical binds.
        if (flp.width != fillPx) {
            flp.width = fillPx
            fillView.layoutParams = flp
        }

        trackView.visibility = if (entry.durationMs > 0) View.VISIBLE else View.GONE
        container.visibility = View.VISIBLE
        return true
    }

    /**
     * Sets the typeface for both drawing and measuring, so text width is computed with the same
     * glyphs that are drawn.
     */
    private class CustomTypefaceSpan(private val tf: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.typeface = tf
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = tf
        }
    }
}
