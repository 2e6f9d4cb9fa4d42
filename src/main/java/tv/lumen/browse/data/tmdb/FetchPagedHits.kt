package tv.lumen.browse.data.tmdb

import java.util.Calendar

internal fun fetchPagedHits(
    client: TmdbClient,
    path: String,
    page: Int,
    isTv: Boolean,
    minYear: Int
): List<TmdbSearchHit> {
    // Nonpositive pages return empty without a request.
    if (page <= 0) return emptyList()
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    // Paths may already carry a query, hence the & case.
    val separator = if (path.contains("?")) "&" else "?"
    val json = client.getJson(
        "https://api.themoviedb.org/3/$path${separator}page=$page"
    ) ?: return emptyList()
    val results = json.optJSONArray("results") ?: return emptyList()
    // Unparseable years become 0: they pass the future check but are dropped once minYear is set.
    return client.toSearchHits(results, isTv).filter { hit ->
        val year = hit.year.toIntOrNull() ?: 0
        hit.posterUrl.isNotBlank() &&
            // Drop titles dated in the future; titles without a year are kept.
            (year <= 0 || year <= currentYear) &&
            // Drop titles older than minYear when a floor is set.
            (minYear <= 0 || year >= minYear)
    }
}
