package tv.lumen.browse.data.catalog

import kotlin.coroutines.cancellation.CancellationException

/** Raw acclaimed-movie ids from TMDB; any failure yields an empty list. */
internal suspend fun SourceCatalogClient.loadAcclaimedMovieIds(): List<Int> =
    runCatching { tmdb.acclaimedMovieIds() }.getOrElse { if (it is CancellationException) throw it else emptyList() }
