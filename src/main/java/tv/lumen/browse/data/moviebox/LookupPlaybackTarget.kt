/*
 * Chooses the best search hit for a title and optional year among the first twelve results.
 */
package tv.lumen.browse.data.moviebox

import tv.lumen.browse.data.CatalogItem

internal suspend fun MovieBoxClient.findPlaybackTarget(title: String, year: String): CatalogItem? {
    val query = title.trim()
    if (query.isEmpty()) return null
    val results = searchPage(query, 1, 12)
    val wantedYear = year.trim()
    // A year-plus-title match wins, then any title containing the query, then the first result.
    val itemMatch = results.firstOrNull { item ->
        wantedYear.isNotBlank() &&
            item.year == wantedYear &&
            item.title.contains(query, ignoreCase = true)
    }
        ?: results.firstOrNull { it.title.contains(query, ignoreCase = true) }
        ?: results.firstOrNull()
    // A chosen hit lacking slug or subjectId yields null; no other hit is tried.
    return itemMatch?.takeIf { it.slug.isNotBlank() && it.subjectId.isNotBlank() }
}
