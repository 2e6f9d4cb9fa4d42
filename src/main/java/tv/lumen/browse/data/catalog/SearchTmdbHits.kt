/*
 * Forwards a query to the client's tmdb search, returning its hits.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.tmdb.TmdbSearchHit

private suspend fun SourceCatalogClient.searchTmdbHits(q: String): List<TmdbSearchHit> {
    return tmdb.searchHits(q)
}
