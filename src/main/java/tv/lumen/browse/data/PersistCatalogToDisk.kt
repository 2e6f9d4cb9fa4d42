package tv.lumen.browse.data

import android.content.Context

/** Saves the catalog and its pages to the disk cache, ignoring any failure. */
internal fun persistCatalogToDisk(
    app: Context?,
    catalog: HomeCatalog,
    home: BrowsePage,
    movies: BrowsePage,
    tv: BrowsePage,
) {
    // A null app throws at app!!, which runCatching swallows, so nothing is saved.
    runCatching { CatalogDiskCache.save(app!!, catalog, home, movies, tv) }
}
