package tv.lumen.browse.data.catalog

/** TMDB blockbuster movie ids; empty on failure. */
internal suspend fun SourceCatalogClient.blockbusterMoviesJob(): List<Int> = try {
  // Any Throwable from this fetch yields an empty list instead.
  tmdb.blockbusterMovieIds()
} catch (_: Throwable) {
  emptyList()
}
