package tv.lumen.browse.ui.browse.leanback

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import kotlin.coroutines.cancellation.CancellationException

/**
 * Enrich [item] through [CatalogRepository] and open the result via [BrowseActions.openItem].
 * If enrichment fails, [resolved] is opened instead.
 */
internal suspend fun BrowseTabFragment.openResolvedItem(resolved: CatalogItem, item: CatalogItem) {
    // Any exception from enrichment, except cancellation, is caught here and falls back to
    // resolved.
    val toOpen = runCatching {
        CatalogRepository.enrich(item)
    }.getOrElse {
        if (it is CancellationException) throw it
        resolved
    }
    // If no openItem handler is set, nothing is opened.
    BrowseActions.openItem?.invoke(toOpen)
}
