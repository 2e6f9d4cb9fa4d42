/*
 * Returns one page of catalog items for a genre name: Anime goes to its own block, and other names
 * must resolve to a genre spec or yield nothing.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.CatalogItem

internal suspend fun SourceCatalogClient.pagedGenreItems(
    page: Int,
    genreName: String,
    tvOnly: Boolean,
    moviesOnly: Boolean,
): List<CatalogItem> {
    // Pages start at 1, so page 0 or a blank name returns an empty list.
    if (page <= 0 || genreName.isBlank()) return emptyList()
    val trimmedName = genreName.trim()
    if (trimmedName.equals("Anime", ignoreCase = true)) {
        return coroutineScope { pagedGenreItemsBlock(tvOnly, page, moviesOnly) }
    }
    // The trimmed name is tried against spec title or id ignoring case, then lowercased in
    // GenreSpecsByTitle, then with hyphens as spaces, so "Sci-Fi" also tries "sci fi".
    val spec = SourceCatalogClient.BrowseGenreSpecs.firstOrNull {
        it.title.equals(trimmedName, ignoreCase = true) || it.id.equals(trimmedName, ignoreCase = true)
    }
        ?: SourceCatalogClient.GenreSpecsByTitle[trimmedName.lowercase()]
        ?: SourceCatalogClient.GenreSpecsByTitle[trimmedName.lowercase().replace("-", " ")]
        ?: return emptyList()
    return coroutineScope { genreItemsBlock(trimmedName, tvOnly, spec, page, moviesOnly) }
}
