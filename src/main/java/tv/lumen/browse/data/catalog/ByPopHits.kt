package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

// Movies released within the year-ago window, most popular first.
internal suspend fun SourceCatalogClient.byPopHits(
    yearAgoSince: String,
    today: String,
    page: Int,
    minRecentYear: Int,
): List<TmdbSearchHit> =
    tmdb.fetchPagedHits(
        path = "discover/movie?sort_by=popularity.desc" +
            "&primary_release_date.gte=$yearAgoSince&primary_release_date.lte=$today&vote_count.gte=5",
        page = page, defaultTv = false, minRecentYear = minRecentYear,
    )
