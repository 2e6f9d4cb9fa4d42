package tv.lumen.browse.data.catalog

/** TMDB movie hidden-gem ids; empty on failure. */
internal suspend fun SourceCatalogClient.hiddenGemMoviesJob(): List<Int> = try {
  // Failures never propagate; a failed lookup just returns no ids.
  tmdb.hiddenGemMovieIds()
} catch (_: Throwable) {
  emptyList()
}
