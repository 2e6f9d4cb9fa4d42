package tv.lumen.browse.data.catalog

/** TMDB TV hidden-gem ids; empty on failure. */
internal suspend fun SourceCatalogClient.hiddenGemTvJob(): List<Int> = try {
  // Every Throwable is caught here, so callers see empty ids.
  tmdb.hiddenGemTvIds()
} catch (_: Throwable) {
  emptyList()
}
