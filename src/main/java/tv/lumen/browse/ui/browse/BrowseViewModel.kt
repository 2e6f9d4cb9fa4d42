package tv.lumen.browse.ui.browse

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.lumen.browse.data.BrowsePage
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.Destination

// Debounce delay for enrichment, in milliseconds.
private const val EnrichDebounceMs = 80L

/**
 * Browse state: the page shown for a destination and the focused item.
 *
 * Opening a screen publishes a usable cached page directly; otherwise the page is
 * marked loading and fetched in the background with retries. Focus changes update
 * the spotlight at once and backfill the synopsis lazily.
 */
class BrowseViewModel : ViewModel() {

    private val _pageState = MutableStateFlow(BrowsePageState())
    val pageState: StateFlow<BrowsePageState> = _pageState.asStateFlow()

    private val _focused = MutableStateFlow<CatalogItem?>(null)
    val focused: StateFlow<CatalogItem?> = _focused.asStateFlow()

    private var loadJob: Job? = null
    private var refreshJob: Job? = null
    private var enrichJob: Job? = null
    private var focusJob: Job? = null
    private var heroArtJob: Job? = null

    /** Id of the item currently being enriched, so repeated requests for it are skipped. */
    private var enrichingId: String? = null

    /** Which destination the current pageState was actually published for. */
    private var loadedDestination: Destination? = null

    /**
     * Open [destination]. A cached page with content that is not too thin is
     * published directly; otherwise the page is marked loading and fetched with
     * retries, falling back to the cached page.
     */
    fun load(destination: Destination, appContext: Context? = null) {
        if (appContext != null) {
            // Not awaited, so the cache read below may run before hydration finishes; failures are
            // ignored.
            viewModelScope.launch(Dispatchers.IO) {
                runCatching { CatalogRepository.hydrateFromDisk(appContext) }
            }
        }
        val cached = CatalogRepository.cachedPage(destination)
        val cachedHasContent = cached != null &&
            (cached.rows.isNotEmpty() || cached.spotlight.isNotEmpty())
        // For series and movies, fewer than 4 rows, any row under 6 items, or a "Trending" row
        // forces a fetch. For example, 4 rows with one of 5 items is too thin.
        val cachedTooThin = if (destination == Destination.TvSeries || destination == Destination.Movies) {
            val rows = cached?.rows
            (rows?.size ?: 0) < 4 || rows.orEmpty().any { it.items.size < 6 } ||
                rows.orEmpty().any { it.title.contains("Trending", ignoreCase = true) }
        } else {
            false
        }
        val loaded = loadedDestination
        if (loaded == destination && cachedHasContent && !cachedTooThin) {
            // Already showing this destination with loading done, so republishing would only
            // repeat the same state.
            if (_pageState.value.destination == destination && !_pageState.value.loading) return
            loadJob?.cancel()
            publish(destination, cached!!, keepFocus = true)
            return
        }
        if (cached != null && cachedHasContent && !cachedTooThin) {
            loadJob?.cancel()
            publish(destination, cached, keepFocus = loaded == destination)
            return
        }

        // The previous page stays visible; only the destination and the loading flag change.
        _pageState.update { it.copy(destination = destination, loading = true) }
        // Cancels an older load so its result cannot publish over this destination.
        loadJob?.cancel()

        loadJob = viewModelScope.launch {
            val retryUntilFilled = destination == Destination.Home ||
                destination == Destination.Movies ||
                destination == Destination.TvSeries
            var fresh: BrowsePage? = null
            // Five attempts, the first immediate; a page that stays empty waits 1200 + 2000 + 3000
            // + 4000 = 10200 ms in total.
            val retryDelays = longArrayOf(0L, 1_200L, 2_000L, 3_000L, 4_000L)
            for (delayMs in retryDelays) {
                if (delayMs > 0L) delay(delayMs)
                fresh = runCatching { CatalogRepository.page(destination) }.getOrNull()
                    ?: CatalogRepository.cachedPage(destination)
                ensureActive()
                // For destinations outside the retry set, any non-null page counts as filled, even
                // an empty one.
                val filled = fresh != null && (
                    fresh.rows.isNotEmpty() || fresh.spotlight.isNotEmpty() || !retryUntilFilled
                )
                if (filled) break
                // Reset so an empty page from the last attempt is not shown; the chain at the
                // publish step then falls back to the cached page.
                fresh = null
            }

            val display = fresh ?: CatalogRepository.cachedPage(destination) ?: cached ?: BrowsePage()
            // keepFocus is decided before loadedDestination moves to this destination.
            publish(destination, display, keepFocus = loadedDestination == destination)
            loadedDestination = destination
        }
    }

    private fun scheduleBackgroundRefresh(destination: Destination) {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            runCatching { CatalogRepository.refreshFromNetworkIfStale() }
            CatalogRepository.cachedPage(destination)?.let {
                if (loadedDestination == destination) {
                    publish(destination, it, keepFocus = true)
                }
            }
        }
    }

    fun reload(destination: Destination) {
        CatalogRepository.refreshLibraryPages()
        // Without a cached page the shown state is left as it is.
        val page = CatalogRepository.cachedPage(destination) ?: return
        publish(destination, page, keepFocus = true)
    }

    private fun publish(destination: Destination, page: BrowsePage, keepFocus: Boolean) {
        // When keeping focus, look the focused item up by id in the spotlight and
        // then in every row; only without such a kept item do we land on the first
        // spotlight item or the first item of the first row.
        val keepId = if (keepFocus) _focused.value?.id else null
        val keptItem: CatalogItem? = keepId?.let { id ->
            page.spotlight.firstOrNull { it.id == id }
                ?: page.rows.asSequence().flatMap { it.items.asSequence() }
                    .firstOrNull { it.id == id }
        }
        val landing = keptItem
            ?: page.spotlight.firstOrNull() ?: page.rows.firstOrNull()?.items?.firstOrNull()

        _pageState.value = BrowsePageState(
            destination = destination,
            loading = false,
            page = page,
        )
        loadedDestination = destination

        val next = landing?.let { resolveInstant(it) }
        // Notify on a different item, and on the same item only when its synopsis changed.
        if (_focused.value?.id != next?.id) {
            _focused.value = next
        } else if (next?.synopsis != _focused.value?.synopsis) {
            _focused.value = next
        }
        // Only prep art when we did not land on a kept item.
        if (landing != null && keptItem == null) {
            scheduleHeroArt(landing)
        }
    }

    /** Focus changed: spotlight instantly, enrich lazily. */
    fun onFocused(item: CatalogItem) {
        val resolved = resolveInstant(item)
        val idChanged = _focused.value?.id != item.id
        focusJob?.cancel()
        enrichJob?.cancel()
        // Cleared so that returning to an item whose enrich job was just cancelled is not skipped
        // by the enrichingId check.
        enrichingId = null

        val itemId = item.id
        if (!idChanged) {
            // Same item: only re-notify when its synopsis actually changed.
            if (resolved.synopsis != _focused.value?.synopsis) {
                _focused.value = resolved
            }
        } else {
            _focused.value = resolved
        }
        if (idChanged) scheduleHeroArt(item)
        if (resolved.synopsis.isNotBlank()) return

        // No synopsis yet: wait briefly and enrich only if the item is still focused.
        focusJob = viewModelScope.launch {
            // Short debounce; fast scrolling cancels focusJob before this fires, so only an item
            // that stays focused gets enriched.
            delay(80)
            if (_focused.value?.id == itemId) {
                enrich(item)
            }
        }
    }

    /** Prefetch the hero backdrop for the item unless one is already cached. */
    private fun scheduleHeroArt(item: CatalogItem) {
        if (CatalogRepository.cachedHeroBackdrop(item.id) != null) return
        heroArtJob?.cancel()
        heroArtJob = viewModelScope.launch { runCatching { CatalogRepository.resolveHeroBackdrop(item) } }
    }

    /**
     * Spotlight/hero identity resolved from caches only: applies the live or
     * cached quality and any cached synopsis from the detail cache.
     */
    private fun resolveInstant(item: CatalogItem): CatalogItem {
        val cachedDetail = CatalogRepository.cachedDetail(item.id)
        val live = CatalogRepository.liveQualityFor(item)
        // Quality precedence is the live value, then the item's own value, then the cached detail.
        val quality = when {
            live.isNotBlank() -> live
            item.quality.isNotBlank() -> item.quality
            else -> cachedDetail?.quality.orEmpty()
        }
        // A cached detail with a synopsis replaces the whole item, not just its synopsis.
        val withSynopsis = if (cachedDetail != null && cachedDetail.synopsis.isNotBlank()) {
            cachedDetail
        } else {
            item
        }
        if (quality.isNotBlank() && quality != withSynopsis.quality) {
            return withSynopsis.copy(quality = quality)
        }
        return withSynopsis
    }

    /** Synopsis backfill for one item, skipped while the same item is already being enriched. */
    private fun enrich(item: CatalogItem) {
        if (item.detailed && item.synopsis.isNotBlank()) return
        if (CatalogRepository.cachedDetail(item.id)?.synopsis?.isNotBlank() == true) return
        if (enrichingId == item.id) return
        enrichJob?.cancel()
        enrichingId = item.id
        enrichJob = viewModelScope.launch {
            val done = runCatching { CatalogRepository.enrich(item) }.getOrDefault(item)
            // A newer enrich or a focus change may have replaced or cleared enrichingId while this
            // ran; its result is then dropped so it cannot overwrite the newer state.
            if (enrichingId != item.id) return@launch
            enrichingId = null
            // On failure getOrDefault hands back the same instance, so identity means there is
            // nothing new to publish.
            if (done === item) return@launch
            // Publish only if the user is still on this item; otherwise the synopsis stays in the
            // repository's hands.
            if (_focused.value?.id == done.id) _focused.value = done
        }
    }
}
