package tv.lumen.browse.data.catalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.lumen.browse.data.tmdb.TmdbSearchHit

/** Кандидаты "с голосами, но не суперизвестные" — срез `discover` сразу по двум осям
 * одновременно: `vote_average` (фильмы ≥7.2, сериалы ≥7.4) ×
 * `vote_count` в середине диапазона (фильмы 150–1600, сериалы 80–600).
 * Фильмы и сериалы запрашиваются параллельно и чередуются.
 */
internal suspend fun CoroutineScope.votedHitsInterleaver(client: SourceCatalogClient, page: Int): List<TmdbSearchHit> {
    // Same body as votedHitsRunner: both requests start together on one page, and movies go first
    // into interleaveHits.
    val movieJob = async { client.votedMovieHitsJob(page) }
    val tvJob = async { client.votedTvHitsJob(page) }
    return client.interleaveHits(movieJob.await(), tvJob.await())
}
