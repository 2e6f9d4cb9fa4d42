package tv.lumen.browse.data.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.lumen.browse.data.tmdb.TmdbSearchHit

// Voted hits runner
/** Кандидаты "с голосами, но не суперизвестные" — срез `discover` сразу по двум осям
 * одновременно: `vote_average` (фильмы ≥7.2, сериалы ≥7.4) ×
 * `vote_count` в середине диапазона (фильмы 150–1600, сериалы 80–600).
 * Фильмы и сериалы запрашиваются параллельно и чередуются.
 */
internal suspend fun CoroutineScope.votedHitsRunner(client: SourceCatalogClient, page: Int): List<TmdbSearchHit> {
    // Both jobs start before either is awaited, so the movie and TV requests for the same page run
    // concurrently.
    val movieJob = async { client.votedMovieHitsJob(page) }
    val tvJob = async { client.votedTvHitsJob(page) }
    // The movie list is always the first argument to interleaveHits.
    return client.interleaveHits(movieJob.await(), tvJob.await())
}
