package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

// Movie-only, newest release first, with a stricter vote_count (15) than the year-ago movie lane (10).
internal suspend fun SourceCatalogClient.byDateHits(
    yearAgoSince: String,
    today: String,
    page: Int,
    minRecentYear: Int,
): List<TmdbSearchHit> =
    tmdb.fetchPagedHits(
        path = "discover/movie?sort_by=primary_release_date.desc" +
            "&primary_release_date.gte=$yearAgoSince&primary_release_date.lte=$today&vote_count.gte=15",
        page = page, defaultTv = false, minRecentYear = minRecentYear,
    )
