package tv.lumen.browse.data.vidspark

import java.net.URLEncoder

/**
 * Searches the movie pages and TV page 1 for [query] and caches the rows.
 * A blank query does nothing; if URL-encoding fails the trimmed query is
 * used as-is.
 */
internal suspend fun searchAndCache(query: String) {
    // Trimming first makes whitespace-only queries return early.
    val q = query.trim()
    if (q.isEmpty()) return
    // An encoding failure falls back to the raw trimmed query instead of aborting.
    val encoded = runCatching { URLEncoder.encode(q, Charsets.UTF_8.name()) }.getOrDefault(q)
    // Queries of up to 2 chars fetch movie page 1 only; longer ones pages 1 and 2.
    val pages: List<Int> = if (q.length <= 2) listOf(1) else listOf(1, 2)
    searchAndCachePages(pages, encoded)
}
