/*
 * Builds a genre's browse page. Rows that the source catalog supplies win outright. Otherwise
 * cached or home-catalog items are split into movie and series rows. Content preferences filter
 * the result either way.
 */
package tv.lumen.browse.data

import tv.lumen.browse.data.catalog.ROW_CARD_COUNT
import tv.lumen.browse.data.catalog.genrePageRows

internal suspend fun loadGenrePage(name: String): BrowsePage {
    // A failure counts as no rows.
    val sourceRows = runCatching { tv.lumen.browse.data.CatalogRepository.sourceCatalog.genrePageRows(name) }
        .getOrDefault(emptyList())
    if (sourceRows.isNotEmpty()) return BrowsePage(rows = sourceRows).respectingContentPrefs()

    val cached = runCatching { tv.lumen.browse.data.CatalogRepository.sourceCatalog.genrePage(name) }.getOrDefault(emptyList())
    val home = tv.lumen.browse.data.CatalogRepository.ensureHomeCatalog()
    val fromHome = home.sections.flatMap { it.allItems.ifEmpty { it.items } }
        .filter { item ->
            if (name.equals("Anime", true)) item.isAnime
            else item.genres.split(",", "·", "|").any { it.trim().equals(name, true) }
        }
        .distinctBy { it.id }
    // The cache is used only with at least four items; for example, three cached items fall back
    // to home matches.
    val base = if (cached.size >= 4) cached else fromHome.ifEmpty { emptyList() }
    val movies = base.filter { it.subjectType == SubjectTypeMovie }
    val tvs = base.filter { it.subjectType == SubjectTypeTv }
    // Anime rows appear with a single title, while other genres need four, so three movies give no
    // Movies row.
    val need = if (name.equals("Anime", true)) 1 else 4
    val rows = mutableListOf<CatalogRow>()
    if (movies.size >= need) rows.add(CatalogRow("genre-$name-movies", "Movies", movies.take(ROW_CARD_COUNT), movies))
    if (tvs.size >= need) rows.add(CatalogRow("genre-$name-series", "TV Series", tvs.take(ROW_CARD_COUNT), tvs))
    return BrowsePage(rows = rows).respectingContentPrefs()
}
