package tv.lumen.browse.data.tmdb

/** Fetches one page of a movie list. Keeps movies released no earlier than minYear and within since..today. */
internal fun TmdbClient.newReleaseMovieIdsPage(path: String, joiner: String, page: Int, minYear: Int, since: String, today: String): List<Int> {
    val json = getJson("https://api.themoviedb.org/3/" + path + joiner + "page=" + page)
    // A failed request or missing results array gives an empty list.
    val list = json?.optJSONArray("results") ?: return emptyList()
    seedListSnapshots(list, false)
    val out = ArrayList<Int>(list.length())
    for (i in 0 until list.length()) {
        val o = list.optJSONObject(i) ?: continue
        val id = o.optInt("id", 0).takeIf { it > 0 } ?: continue
        val date = o.optString("release_date").trim()
        // Entries with an empty or non-numeric release year are skipped.
        val year = date.take(4).toIntOrNull() ?: continue
        if (year < minYear) continue
        // since/today are 'YYYY-MM-DD' — lexicographic order matches chronological order.
        if (date < since) continue
        // Both bounds are inclusive, so a date equal to today is kept.
        if (date > today) continue
        out.add(id)
    }
    return out
}
