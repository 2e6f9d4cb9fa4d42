package tv.lumen.browse.data.vidspark

/** One parallel movie-search page into the cache (own runCatching). */
internal fun fetchMovieSearchPage(
    encodedQuery: String,
    page: Int,
): Result<Unit> = runCatching {
    // A failure becomes a failed Result here, so sibling pages keep running.
    VidsparkIndex.fetchSearchDiscover("movie", false, encodedQuery, page)
}
