/*
 * Fetches a title's extras and returns a default TitleExtras when the fetch throws.
 */
package tv.lumen.browse.ui.detail

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.TitleExtras

suspend fun loadExtras(item: CatalogItem): TitleExtras {
    return runCatching { CatalogRepository.titleExtras(item) }
        .getOrElse { TitleExtras() }
}
