/*
 * Builds one page of the anime row. Movie and TV hits are fetched in parallel, interleaved,
 * filtered and turned into catalog items. Each item then has "Anime" put at the front of its genre
 * text if it lacks it, and documentaries are dropped afterwards.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.withoutDocumentaries

internal suspend fun SourceCatalogClient.pagedGenreItemsBlock(
    tvOnly: Boolean,
    page: Int,
    moviesOnly: Boolean,
): List<CatalogItem> = coroutineScope {
    val moviesDeferred = async {
        if (tvOnly) emptyList() else genreMovieHits(tvOnly, page)
    }
    val tvDeferred = async {
        if (moviesOnly) emptyList() else genreTvHits(moviesOnly, page)
    }
    // Both requests are already running, so awaiting the movies first doesn't make the two calls
    // run one after the other.
    val movies = moviesDeferred.await()
    val tvHits = tvDeferred.await()
    interleaveHits(movies, tvHits)
        .let { filterAllowedHits(it) }
        .map {
            toSearchCatalogItem(it, onSpark = true).let { item ->
                // Every item in this block is tagged with the "Anime" genre.
                if (item.genres.contains("Anime", ignoreCase = true)) {
                    item
                } else {
                    // For example, genres "Action, Drama" become "Anime, Action, Drama", and blank
                    // genres become just "Anime".
                    item.copy(
                        genres = "Anime" +
                            if (item.genres.isBlank()) {
                                ""
                            } else {
                                ", ${item.genres}"
                            }
                    )
                }
            }
        }
        .withoutDocumentaries()
}
