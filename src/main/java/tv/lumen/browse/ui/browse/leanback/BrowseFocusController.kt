/*
 * Keeps a hero panel in step with card focus. onFocused debounces focus changes by HERO_SETTLE_MS,
 * except the first focus and a refocus of the same card. publishHero then paints an item built
 * from cache by resolveInstant. If synopsis, runtime, quality or backdrop is missing, it fetches
 * them in parallel on the IO dispatcher and paints again. Each async stage compares its item id
 * with pendingItem before publishing, so results for a card that lost focus are dropped.
 * lastItemId and lastResolved remember the last hero for refocus and for itemForOpen, and cancel
 * clears them so the next focus paints at once.
 */
package tv.lumen.browse.ui.browse.leanback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.UserLibrary

/**
 * Keeps the hero metadata in sync with the focused card.
 * Cache-first: paints what is known at once, then fills gaps in the background.
 */
class BrowseFocusController(
    private val scope: CoroutineScope,
    private val isScrolling: () -> Boolean = { false },
    private val onHeroItem: (CatalogItem) -> Unit,
) {
    private var publishJob: Job? = null
    private var settleJob: Job? = null
    // Most recently focused card; every async stage checks its id against this before publishing.
    private var pendingItem: CatalogItem? = null
    private var lastItemId: String? = null
    // Last item sent to onHeroItem, either the instant cache-built version or the enriched one.
    private var lastResolved: CatalogItem? = null

    // Null, blank or "TV" in any letter case counts as no runtime, so "tv" fails and "45 min"
    // passes.
    private fun hasValidRuntime(runtime: String?): Boolean =
        !runtime.isNullOrBlank() && !runtime.equals("TV", ignoreCase = true)

    fun onFocused(item: CatalogItem) {
        pendingItem = item
        // Dropping the pending debounce means only the latest focus can reach publishHero from a
        // settle timer.
        settleJob?.cancel()
        // Same card again: reuse the resolved hero when complete, otherwise refresh it at once.
        if (lastItemId == item.id && lastResolved != null) {
            if (!lastResolved?.synopsis.isNullOrBlank() && hasValidRuntime(lastResolved?.runtime)) {
                onHeroItem(lastResolved!!)
                return
            }
            publishHero(item, skipSettle = true)
            return
        }
        // Reached only for a different card, so an in-flight fetch for the old card is stopped.
        publishJob?.cancel()
        // The first focus paints immediately; later focus changes wait for the selection to settle.
        if (lastItemId == null) {
            publishHero(item, skipSettle = true)
            return
        }
        // Focusing A then B within 400 ms cancels A's timer at the cancel above, so only B
        // publishes.
        settleJob = scope.launch {
            delay(HERO_SETTLE_MS)
            if (pendingItem?.id != item.id) return@launch
            publishHero(item, skipSettle = false)
        }
    }

    /** When opening detail after interacting with hero, prefer the richer of hero state vs the cached detail. */
    fun itemForOpen(item: CatalogItem): CatalogItem {
        val hero = lastResolved?.takeIf { it.id == item.id }
        val cached = CatalogRepository.cachedDetail(item.id)
        // Priority: complete hero, complete cache, hero with synopsis, cache with synopsis, any
        // hero, any cache, then the card itself.
        if (hero != null && !hero.synopsis.isNullOrBlank() && hasValidRuntime(hero.runtime)) return hero
        if (cached != null && !cached.synopsis.isNullOrBlank() && hasValidRuntime(cached.runtime)) return cached
        return hero?.takeIf { !it.synopsis.isNullOrBlank() } ?: cached?.takeIf { !it.synopsis.isNullOrBlank() } ?: hero ?: cached ?: item
    }

    fun cancel() {
        settleJob?.cancel()
        publishJob?.cancel()
        settleJob = null
        publishJob = null
        pendingItem = null
        lastItemId = null
        lastResolved = null
    }

    private fun publishHero(item: CatalogItem, skipSettle: Boolean) {
        publishJob?.cancel()
        publishJob = scope.launch {
            // A settled publish re-checks focus, since the card may have changed after the timer
            // fired.
            if (!skipSettle && pendingItem?.id != item.id) return@launch
            // Set before resolving so a refocus of this card takes the same-card branch in
            // onFocused.
            lastItemId = item.id
            val instant = resolveInstant(item)
            if (pendingItem?.id != item.id) return@launch
            lastResolved = instant
            onHeroItem(instant)

            val needsQuality = instant.quality.isNullOrBlank()
            val needsSynopsis = instant.synopsis.isNullOrBlank()
            val validRuntime = hasValidRuntime(instant.runtime)
            val needsRuntime = !validRuntime
            val needsBackdrop = instant.backdropUrl.isBlank() &&
                CatalogRepository.cachedHeroBackdrop(item.id).isNullOrBlank()

            // Everything is already known, so no background work and no second paint.
            if (!needsSynopsis && validRuntime && !needsBackdrop && !needsQuality) return@launch

            val resolved = withContext(Dispatchers.IO) {
                val detailDeferred = async {
                    // A failed enrich falls back to the instant item rather than clearing fields.
                    if (needsSynopsis || needsRuntime) runCatching { CatalogRepository.enrich(item) }.getOrDefault(instant) else instant
                }
                val qualityDeferred = async {
                    if (needsQuality) {
                        runCatching { CatalogRepository.resolveQualityBadge(item) }.getOrDefault("")
                    } else instant.quality
                }
                val backdropDeferred = async {
                    if (needsBackdrop) runCatching { CatalogRepository.resolveHeroBackdrop(item) }
                }
                // Awaited first so the second paint waits for the backdrop lookup as well.
                backdropDeferred.await()
                val detailBase = detailDeferred.await()
                val quality = qualityDeferred.await()
                // A found badge is copied in and also written back through
                // UserLibrary.patchItemMetadata.
                if (!quality.isNullOrBlank()) {
                    detailBase.copy(quality = quality).also { UserLibrary.patchItemMetadata(it) }
                } else {
                    detailBase
                }
            }
            // The IO work may outlive focus on this card; stale results are discarded here.
            if (pendingItem?.id != item.id) return@launch
            lastResolved = resolved
            onHeroItem(resolved)
        }
    }

    private fun resolveInstant(item: CatalogItem): CatalogItem {
        var cached = CatalogRepository.cachedDetail(item.id)
        // Quality precedence: live value, then the card's value, then the cache's value, then an
        // empty string.
        var quality = CatalogRepository.liveQualityFor(item).ifBlank { item.quality }
        if (quality.isNullOrBlank()) quality = cached?.quality ?: ""
        // A fully detailed cache entry is used as is; otherwise blank fields are filled from the card.
        if (cached != null && cached.detailed && cached.synopsis.isNullOrBlank().not() &&
            hasValidRuntime(cached.runtime)
        ) {
            return if (quality.isNullOrBlank().not() && quality != cached.quality) {
                cached.copy(quality = quality)
            } else {
                cached
            }
        }
        if (cached != null) {
            return item.copy(
                rating = cached.rating.ifBlank { item.rating },
                runtime = cached.runtime.takeIf { hasValidRuntime(it) } ?: item.runtime.takeIf { hasValidRuntime(it) } ?: "",
                year = cached.year.ifBlank { item.year },
                genres = cached.genres.ifBlank { item.genres },
                synopsis = cached.synopsis.ifBlank { item.synopsis },
                quality = quality,
                country = cached.country.ifBlank { item.country },
                production = cached.production.ifBlank { item.production },
                backdropUrl = cached.backdropUrl.ifBlank { item.backdropUrl },
                detailed = cached.detailed,
            )
        }
        // Without a cache entry, only a quality that differs from the card's forces a copy.
        if (quality.isNotBlank() && quality != item.quality) {
            return item.copy(quality = quality)
        }
        return item
    }

    companion object {
        /**
         * Debounce delay in milliseconds before a focus change publishes a hero.
         */
        const val HERO_SETTLE_MS = 400L
    }
}
