package tv.lumen.browse.data.tmdb

// Breaks ties of the base comparator by descending vote count
class ThenByVoteCountComparator(
    private val comparator: Comparator<TmdbSearchHit>,
) : Comparator<TmdbSearchHit> {
    override fun compare(a: TmdbSearchHit, b: TmdbSearchHit): Int {
        val base = comparator.compare(a, b)
        if (base != 0) return base
        // Swapped operands put higher vote counts first; equal counts return 0.
        return b.voteCount.compareTo(a.voteCount)
    }
}
