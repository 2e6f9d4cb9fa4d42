package tv.lumen.browse.data

/** Cineby captions for the given title, season and episode; an empty list on failure. */
internal fun fetchCinebyCaptions(tmdb: Int, se: Int, ep: Int): List<Caption> =
    runCatching { CatalogRepository.cineby.captions(tmdb, se, ep) }.getOrDefault(emptyList())
