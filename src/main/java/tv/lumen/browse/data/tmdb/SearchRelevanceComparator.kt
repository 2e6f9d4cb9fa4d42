package tv.lumen.browse.data.tmdb

// Orders hits by descending relevance of their title to the query
class SearchRelevanceComparator(
    private val client: TmdbClient,
    private val q: String,
) : Comparator<TmdbSearchHit> {
    override fun compare(a: TmdbSearchHit, b: TmdbSearchHit): Int {
        val sa = client.searchRelevanceScore(q, a.title)
        val sb = client.searchRelevanceScore(q, b.title)
        // Operands are swapped so higher scores sort first; scores are recomputed on every
        // comparison.
        return sb.compareTo(sa)
    }
}
