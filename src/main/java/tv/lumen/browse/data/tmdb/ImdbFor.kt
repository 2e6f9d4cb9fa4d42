/*
 * Returns a title's IMDb id from its TMDB external ids; a non-positive id, a null response or a
 * blank value gives null.
 */
package tv.lumen.browse.data.tmdb

internal suspend fun imdbFor(tmdbId: Int, isTv: Boolean, client: TmdbClient): String? {
    if (tmdbId <= 0) return null
    val kind = if (isTv) "tv" else "movie"
    val json = client.getJson(
        "https://api.themoviedb.org/3/$kind/$tmdbId/external_ids"
    )
    val imdb = json?.optString("imdb_id")?.trim()
    return imdb?.takeIf { it.isNotBlank() }
}
