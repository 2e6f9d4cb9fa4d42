package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

internal suspend fun SourceCatalogClient.recentTvHitsJob(
    recentTvSince: String,
    today: String,
    page: Int,
    minRecentYear: Int,
): List<TmdbSearchHit> {
    // Тот же запрос что [recentMovieHitsJob] — только для сериалов (другие query-ключи:
    // `first_air_date.*` вместо `primary_release_date.*`).
    val path =
        "discover/tv?sort_by=popularity.desc" +
            "&first_air_date.gte=$recentTvSince&first_air_date.lte=$today&vote_count.gte=3"
    // Requires only three votes against five for movies; minRecentYear is forwarded unchanged, as
    // in the movie job.
    return tmdb.fetchPagedHits(path, page, true, minRecentYear)
}
