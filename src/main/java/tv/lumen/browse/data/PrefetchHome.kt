/*
 * Enriches the cached home page's first spotlight, then swaps the result into the Home and Search
 * slots while holding the page lock. After that it resolves the hero backdrop and runs the
 * critical prefetch.
 */
package tv.lumen.browse.data

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

internal suspend fun prefetchHome(home: Ref.ObjectRef<BrowsePage>, context: Context) {
    // If enrichment fails, the page that is not enriched is used instead.
    val enriched = runCatching { CatalogRepository.enrichFirstSpotlight(home.element) }.getOrDefault(home.element)
    CatalogRepository.pageLock.withLock {
        // Replace the cached page only if it is still the one that was enriched.
        if (CatalogRepository.pages[Destination.Home] === home.element) {
            CatalogRepository.pages[Destination.Home] = enriched
            CatalogRepository.pages[Destination.Search] = enriched
        }
    }
    // Errors from the backdrop step are swallowed so that prefetchCritical still runs.
    enriched.spotlight.firstOrNull()?.also { hero ->
        runCatching { CatalogRepository.resolveHeroBackdrop(hero) }
    }
    CatalogRepository.prefetchCritical(context, enriched)
}
