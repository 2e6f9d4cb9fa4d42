/*
 * Holds one title's metadata as plain strings and builds a catalog genre list that adds "Anime" in
 * front when the genres mention Animation and the origin countries include JP.
 */
package tv.lumen.browse.data.tmdb

data class TmdbSnapshot(
    val tmdbId: Int,
    val title: String,
    val year: String,
    val releaseDate: String = "",
    val rating: String,
    val runtime: String,
    val genres: String,
    val synopsis: String,
    val posterUrl: String,
    val backdropUrl: String,
    val subjectType: Int,
    /** Country codes separated by commas or spaces. */
    val originCountry: String = "",
    val country: String = "",
    val production: String = "",
    val originalLanguage: String = "",
) {
    fun isLikelyAnime(): Boolean {
        val isAnimation = genres.contains("Animation", ignoreCase = true)
        // Splitting "US, JP" on both separators gives "US", "", "JP"; only an exact JP entry, in
        // any case, counts.
        val isJapanese = originCountry.split(",", " ").any { it.trim().equals("JP", ignoreCase = true) }
        return isAnimation && isJapanese
    }

    fun catalogGenres(): String {
        // This is a case-insensitive substring check, so genres already containing "anime" are
        // returned unchanged instead of getting a duplicate prefix.
        return if (isLikelyAnime() && !genres.contains("Anime", true)) {
            "Anime, $genres"
        } else {
            genres
        }
    }
}
