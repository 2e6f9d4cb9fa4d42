/*
 * Builds one page of a genre row by asking tmdb discover for popular movies and popular TV shows
 * in parallel, interleaving the two lists, filtering them and turning the hits into catalog items.
 * Documentaries are removed unless the genre itself is Documentary.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

internal suspend fun SourceCatalogClient.genreItemsBlock(
    cleanName: String,
    tvOnly: Boolean,
    spec: SourceCatalogClient.GenreSpec,
    page: Int,
    moviesOnly: Boolean,
): List<CatalogItem> = coroutineScope {
    val moviesDeferred = async {
        // When tvOnly is set, this yields an empty list, so the interleave returns only TV hits;
        // moviesOnly does the same for the TV side.
        if (tvOnly) emptyList()
        else tmdb.fetchPagedHits(
            "discover/movie?with_genres=${spec.movieGenreId}&sort_by=popularity.desc",
            page = page,
            defaultTv = false
        )
    }
    val tvDeferred = async {
        if (moviesOnly) emptyList()
        else tmdb.fetchPagedHits(
            "discover/tv?with_genres=${spec.tvGenreId}&sort_by=popularity.desc",
            page = page,
            defaultTv = true
        )
    }
    val movies = moviesDeferred.await()
    val tvHits = tvDeferred.await()
    val result = interleaveHits(movies, tvHits)
        .let { filterAllowedHits(it) }
        .map { toSearchCatalogItem(it, onSpark = true) }
    // The comparison ignores case, so a genre named "documentary" also keeps its documentaries.
    if (cleanName.equals("Documentary", ignoreCase = true)) result
    else result.withoutDocumentaries()
}
