package tv.lumen.browse.data.tmdb

/** Popular TV with first air inside [since180, today], two pages. */
internal suspend fun TmdbClient.tvIdsPopularRecent(since180: String, today: String): List<Int> =
    pagedResultIds("discover/tv?sort_by=popularity.desc&first_air_date.gte=$since180&first_air_date.lte=$today&vote_count.gte=3", 2, true)
