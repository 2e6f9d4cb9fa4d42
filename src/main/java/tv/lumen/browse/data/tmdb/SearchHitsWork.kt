package tv.lumen.browse.data.tmdb

import java.net.URLEncoder
import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.ContentPrefs

internal class SearchHitsWork(
    private val query: String,
    private val client: TmdbClient,
) {
    suspend operator fun invoke(): List<TmdbSearchHit> {
        val q = query.trim()
        // A blank or all-whitespace query returns nothing without any network request.
        if (q.isEmpty()) return emptyList()
        val enc = URLEncoder.encode(q, Charsets.UTF_8.name())
        val adult = if (ContentPrefs.showAdultContent()) "true" else "false"
        // Very short queries only look at the first result page.
        val pages = if (q.length <= 2) 1..1 else 1..2

        val raw = coroutineScope { searchCombinedHits(pages, client, enc, adult) }
        // Drop duplicates of the same title, keyed by media type and TMDB id.
        val seen = HashSet<String>()
        val deduped = ArrayList<TmdbSearchHit>()
        for (h in raw) {
            // The media-type prefix keeps a movie and a show that share a TMDB id from colliding.
            val k = (if (h.isTv) "t:" else "m:") + h.tmdbId
            if (seen.add(k)) deduped.add(h)
        }

        val base = SearchRelevanceComparator(client, q)
        // Sorting runs before the cap, so the 60 kept are the best-ranked.
        return deduped.sortedWith(ThenByVoteCountComparator(base)).take(60)
    }
}
