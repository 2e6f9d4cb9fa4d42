package tv.lumen.browse.data

/**
 * Looks up the runtime string in the TMDB snapshot for the given id, or an empty string when there is no
 * snapshot or no runtime.
 */
internal class TmdbRuntimeLookup(private val tmdb: Int) {
    suspend fun run(): String {
        // A null snapshot and a snapshot with no runtime both give an empty string, so callers
        // never get null.
        val snapshot = CatalogRepository.tmdbClient.snapshot(tmdb, false)
        return snapshot?.runtime ?: ""
    }
}
