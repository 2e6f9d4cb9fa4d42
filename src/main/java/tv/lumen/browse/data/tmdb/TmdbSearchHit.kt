/*
 * Holds one TMDB search result and turns its genre IDs into display text, adding an Anime prefix
 * for Japanese animated TV.
 */
package tv.lumen.browse.data.tmdb

data class TmdbSearchHit(
    val tmdbId: Int,
    val isTv: Boolean,
    val title: String,
    val year: String,
    val releaseDate: String = "",
    val rating: String,
    val voteCount: Int = 0,
    val synopsis: String,
    val posterUrl: String,
    val backdropUrl: String = "",
    val genreIds: List<Int>,
    val originCountry: String,
) {
    /** A TV show tagged Animation with Japan among its origin countries. */
    fun isLikelyAnime(): Boolean =
        isTv && genreIds.contains(16) &&
            originCountry.split(",", " ").any { it.trim().equals("JP", ignoreCase = true) }

    /**
     * Example: IDs [16, 878, 10765] on a JP TV show give "Animation, Sci-Fi" after distinct(),
     * then "Anime, Animation, Sci-Fi"; IDs not in the table are dropped.
     */
    fun genreLabel(): String =
        genreIds
            .mapNotNull { TMDB_GENRE_NAMES[it] }
            .distinct()
            .joinToString(", ")
            .let { genres ->
                when {
                    isLikelyAnime() && !genres.contains("Anime", ignoreCase = true) ->
                        if (genres.isBlank()) "Anime" else "Anime, $genres"

                    else -> genres
                }
            }
}
