package tv.lumen.browse.data.tmdb

/** Newest TV by first-air date. */
internal suspend fun TmdbClient.tvIdsNewestFirstAir(since180: String, today: String): List<Int> =
    pagedResultIds("discover/tv?sort_by=first_air_date.desc&first_air_date.gte=$since180&first_air_date.lte=$today&vote_count.gte=3", 1, true)
