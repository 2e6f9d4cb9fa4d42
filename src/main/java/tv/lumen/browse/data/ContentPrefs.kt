/*
 * Stores the on-device adult-content switch in SharedPreferences and decides by keyword whether a
 * title, shelf or genre name counts as adult. Until init runs, showAdultContent returns false and
 * writes are dropped. setShowAdultContent also refreshes CatalogRepository filters, while
 * applyCloudValue skips that refresh.
 */
package tv.lumen.browse.data

import android.content.Context
import android.content.SharedPreferences

/** User content filters stored on-device. */
object ContentPrefs {
    private const val PrefsName = "lumen_content_prefs"
    private const val KeyShowAdult = "show_adult_18"

    @Volatile
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Repeated calls do nothing once prefs is set.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
    }

    fun showAdultContent(): Boolean =
        prefs?.getBoolean(KeyShowAdult, false) ?: false

    fun setShowAdultContent(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KeyShowAdult, enabled)?.apply()
        CatalogRepository.refreshContentFilters()
    }

    /** Stores a synced value without refreshing the catalog filters. */
    fun applyCloudValue(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KeyShowAdult, enabled)?.apply()
    }
}

private val ADULT_MARKERS = listOf(
    "adult", "hentai", "ecchi", "erotica", "erotic", "18+", "mature",
    "xxx", "porn", "nsfw",
)

/** Strong title/quality keywords even when genres are empty. */
private val TITLE_ADULT_KEYWORDS = listOf(
    "succubus", "uncensored", "r18", "r-18", "oppai", "ahegao", "paizuri",
    "nakadashi", "x-rated", "x rated", "adult animation", "adults only",
    "lewd", "loli", "shotacon", "lolicon",
)

fun textLooksAdult(text: String): Boolean {
    val t = text.trim().lowercase()
    if (t.isBlank()) return false
    // These checks run before the marker lists, so "Rated 18 Plus" lowercases to "rated 18 plus"
    // and returns true.
    if (t.contains("18+") || t.contains("18 plus")) return true
    return ADULT_MARKERS.any { marker -> containsAdultMarker(t, marker) } ||
        TITLE_ADULT_KEYWORDS.any { kw -> t.contains(kw) }
}

/**
 * Other markers match as plain substrings, so "pornography" matches "porn".
 */
private fun containsAdultMarker(text: String, marker: String): Boolean {
    // "adult" and "mature" only count as whole words
    return when (marker) {
        "adult", "mature" -> Regex("(?i)\\b${Regex.escape(marker)}\\b").containsMatchIn(text)
        else -> text.contains(marker)
    }
}

/** Checks title, quality, genres and synopsis for adult markers. */
fun CatalogItem.isAdultContent(): Boolean {
    if (textLooksAdult(title)) return true
    if (textLooksAdult(quality)) return true
    if (textLooksAdult(genres)) return true
    if (synopsis.isNotBlank() && textLooksAdult(synopsis)) return true
    // Splitting on comma, middle dot, pipe or slash tests each genre alone, so "Drama · Adult"
    // becomes ["drama", "adult"].
    val genreParts = genres
        .split(",", "·", "|", "/")
        .map { it.trim().lowercase() }
        .filter { it.isNotBlank() }
    if (genreParts.any { it == "adult animation" || it == "adult" }) return true
    // This uses plain substring tests, so a genre "Immature" matches "mature" here even though
    // textLooksAdult rejected it.
    return genreParts.any { genre -> ADULT_MARKERS.any { genre.contains(it) } }
}

/**
 * Only the shelf title is checked, so "Adult Picks" matches whatever its items are.
 */
fun CatalogRow.isAdultShelf(): Boolean {
    val t = title.lowercase()
    return t.contains("adult") || t.contains("18+") || t.contains("hentai")
}

fun isAdultGenreName(name: String): Boolean {
    val g = name.trim().lowercase()
    if (g.isBlank()) return false
    return g == "hentai" || g == "adult animation" || g == "adult" ||
        ADULT_MARKERS.any { g.contains(it) }
}
