package tv.lumen.browse.data

/**
 * Per-episode runtime (minutes) from TMDB's season episode meta, or 0 when
 * TMDB has no entry for the episode.
 */
internal suspend fun episodeRuntimeMin(tmdb: Int, season: Int, episode: Int): Int {
    // Fetches only the requested season, keyed by the (season, episode) pair.
    val meta = CatalogRepository.tmdbClient.tvEpisodeMeta(tmdb, listOf(season))[season to episode]
    return meta?.runtimeMinutes ?: 0
}
