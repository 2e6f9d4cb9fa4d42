/*
 * Resolves a genre name to a spec, discovers its movie and TV ids, keeps only ids that
 * VidsparkIndex lists, and builds up to two rows from them.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.withoutDocumentaries
import tv.lumen.browse.data.vidspark.VidsparkIndex

internal suspend fun SourceCatalogClient.genrePageRows(genreName: String): List<CatalogRow> {
    if (genreName.equals("Anime", ignoreCase = true)) return animeGenreRows()
    val key = genreName.trim().lowercase()
    // A case-insensitive title match comes first, then the trimmed lowercase key, then the key
    // with hyphens as spaces, so "Sci-Fi" also tries "sci fi"; with no match the page has no rows.
    val spec =
        SourceCatalogClient.BrowseGenreSpecs.firstOrNull { it.title.equals(genreName, ignoreCase = true) }
            ?: SourceCatalogClient.GenreSpecsByTitle[key]
            ?: SourceCatalogClient.GenreSpecsByTitle[key.replace("-", " ")]
            ?: return emptyList()
    val movieIds = VidsparkIndex.movieIds()
    val tvIds = VidsparkIndex.tvIds()
    // A failed discovery yields an empty list, so the other media type can still produce its row.
    val movieRows = runCatching {
        tmdb.discoverMovieIds(spec.movieGenreId, 3)
    }.getOrDefault(emptyList())
        .filter { it in movieIds }
        .take(60)
    val tvRows = runCatching {
        tmdb.discoverTvIds(spec.tvGenreId, 3)
    }.getOrDefault(emptyList())
        .filter { it in tvIds }
        .take(60)
    val movies = buildItems(movieRows, false).withoutDocumentaries()
    val tvSeries = buildItems(tvRows, true).withoutDocumentaries()
    return buildList {
        // With fewer than four items the row is dropped; the cards show ROW_CARD_COUNT items while
        // the full list stays attached.
        if (movies.size >= 4) add(CatalogRow("genre-${spec.id}-movies", "Movies", movies.take(ROW_CARD_COUNT), movies))
        if (tvSeries.size >= 4) add(CatalogRow("genre-${spec.id}-series", "TV Series", tvSeries.take(ROW_CARD_COUNT), tvSeries))
    }
}
