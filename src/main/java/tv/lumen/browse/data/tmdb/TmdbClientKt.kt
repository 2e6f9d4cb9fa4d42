/*
 * Maps numeric TMDB genre IDs to display names for genre labels such as TmdbSearchHit.genreLabel,
 * which looks IDs up in this table.
 */
package tv.lumen.browse.data.tmdb

/**
 * Some IDs share a name (878 and 10765 are both Sci-Fi, 10752 and 10768 both War), so callers
 * joining names need to remove duplicates.
 */
internal val TMDB_GENRE_NAMES: Map<Int, String> = mapOf(
    12 to "Adventure",
    14 to "Fantasy",
    16 to "Animation",
    18 to "Drama",
    27 to "Horror",
    28 to "Action",
    35 to "Comedy",
    36 to "History",
    37 to "Western",
    53 to "Thriller",
    80 to "Crime",
    99 to "Documentary",
    878 to "Sci-Fi",
    9648 to "Mystery",
    10402 to "Music",
    10749 to "Romance",
    10751 to "Family",
    10752 to "War",
    10759 to "Action & Adventure",
    10762 to "Kids",
    10765 to "Sci-Fi",
    10768 to "War",
)

private const val ANIMATION_GENRE_ID = 16

private const val DOCUMENTARY_GENRE_ID = 99
