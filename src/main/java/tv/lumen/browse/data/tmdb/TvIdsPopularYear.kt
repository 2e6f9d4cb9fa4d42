package tv.lumen.browse.data.tmdb

/** Popular TV with first air inside [since365, today]. */
internal suspend fun TmdbClient.tvIdsPopularYear(since365: String, today: String): List<Int> =
    pagedResultIds("discover/tv?sort_by=popularity.desc&first_air_date.gte=$since365&first_air_date.lte=$today&vote_count.gte=5", 1, true)
