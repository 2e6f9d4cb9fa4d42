package tv.lumen.browse.data.vidspark

/** The single TV search page into the cache (own runCatching). */
internal fun fetchTvSearchPage(encodedQuery: String): Result<Unit> =
    runCatching {
        // TV always fetches page 1 only, whatever the query length.
        VidsparkIndex.fetchSearchDiscover("tv", true, encodedQuery, 1)
    }
