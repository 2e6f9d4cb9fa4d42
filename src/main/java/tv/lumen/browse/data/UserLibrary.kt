/*
 * Keeps the viewer's library in memory: saved titles (My List), resume points for the Continue
 * row, per-title History, watch-time totals, tapped search results and typed search phrases. Each
 * collection is mirrored as a JSON string into a SharedPreferences file, one per signed-in uid or
 * a shared guest file. init loads the guest file, while bindAccount and unbindToGuest swap files
 * and reload, optionally folding in the earlier guest data or a cloud pull by
 * newest-timestamp-wins rules. Mutators edit the maps under listLock and write the changed keys
 * back, then notifyChanged republishes state and runs listeners. Last, they mark the cloud copy
 * dirty and start or debounce a push through UserCloudStore, serialised by syncMutex.
 */
package tv.lumen.browse.data

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton. Until init has run, prefs stays null, so every persist helper and
 * dirty-flag write silently does nothing.
 */
object UserLibrary {
    /**
     * Guest file name; switchPrefs appends "_<uid>" to the same base name for a signed-in account.
     */
    private const val PrefsGuest = "lumen_user_library"
    /**
     * Preference keys. Collections are stored as JSON strings, the banked and lifetime totals as
     * longs, and the dirty flag as a boolean.
     */
    private const val KeyList = "my_list"
    private const val KeyListAddedAt = "my_list_added_at"
    private const val KeyWatch = "watch"
    private const val KeyHistory = "history"
    private const val KeyWatchPeaks = "watch_peaks"
    private const val KeyBankedWatchMs = "banked_watch_ms"
    private const val KeyLifetimeWatchMs = "lifetime_watch_ms"
    private const val KeySearch = "recent_search"
    private const val KeySearchClickedAt = "search_clicked_at"
    private const val KeyRecentQueries = "recent_queries"
    private const val KeyCloudDirty = "cloud_dirty"
    /**
     * Caps the resume records in watchByKey, evicting the smallest updatedAt first; historyById is
     * not trimmed by this cap.
     */
    private const val MaxHistory = 80

    /** Minimum playback position (5s) for a title to appear in Continue. */
    const val MIN_CONTINUE_MS = 5_000L

    /**
     * Default row length returned by continueWatching.
     */
    private const val ContinueRowCap = 20
    /**
     * Number of typed search phrases kept; extra ones are evicted oldest timestamp first.
     */
    private const val MaxRecentQueries = 3

    private const val MinContinueMs = MIN_CONTINUE_MS
    /**
     * Quiet period schedulePush waits before pushing, so a burst of edits becomes one upload.
     */
    private const val CloudPushDebounceMs = 3_000L

    /**
     * A copy-on-write list lets listeners add or remove themselves while notifyChanged is
     * iterating, without a concurrent modification failure.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Monitor guarding every in-memory collection below plus bankedWatchMs and
     * savedLifetimeWatchMs; the *Locked helpers expect the caller to already hold it.
     */
    private val listLock = Any()

    /**
     * Volatile because these are read from IO coroutines and from the crash flush, not only from
     * the thread that set them.
     */
    @Volatile private var prefs: SharedPreferences? = null
    @Volatile private var appContext: android.content.Context? = null
    @Volatile private var activeUid: String? = null

    /**
     * Insertion order doubles as add order, which myListItems reverses; listAddedAt holds the add
     * time used to resolve merges.
     */
    private val listItems = LinkedHashMap<String, CatalogItem>()
    private val listAddedAt = LinkedHashMap<String, Long>()
    /** Latest resume point per resume key (title or episode). */
    private val watchByKey = LinkedHashMap<String, WatchEntry>()
    /** Last watched per title (movie or show) for History tab. */
    private val historyById = LinkedHashMap<String, WatchEntry>()
    /** Max(positionMs) per resume key — lets totals survive continue-row removal. */
    private val watchPeaks = LinkedHashMap<String, Long>()
    /**
     * Extra watch time added on top of the peak sum when lifetime totals are computed.
     */
    private var bankedWatchMs = 0L
    /**
     * High-water mark of banked time plus all peaks. Each update in this object goes through
     * maxOf, so clearing rows never lowers the lifetime figure.
     */
    private var savedLifetimeWatchMs = 0L
    /**
     * Tapped search results, newest first, capped at MaxSearch; searchClickedAt holds the tap time
     * for each id.
     */
    private val recentSearch = ArrayList<CatalogItem>()
    /**
     * Internal so code outside this object can read and edit tap times directly; callers must then
     * persist through persistSearch.
     */
    internal val searchClickedAt = LinkedHashMap<String, Long>()
    /**
     * Typed phrase mapped to the time it was last entered; ordering comes from the timestamps, not
     * from map order.
     */
    private val recentQueries = LinkedHashMap<String, Long>()
    /**
     * Set whenever local data is ahead of the cloud. It is also written to prefs, so loadAll
     * restores a pending push after a restart.
     */
    @Volatile private var cloudDirty = false

    /**
     * SupervisorJob keeps one failed push coroutine from cancelling the scope and the pushes that
     * follow it.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only the debounced push is stored here, so that a later schedule or pushCloudNow can cancel
     * it.
     */
    private var pushJob: Job? = null
    /**
     * Serialises pushes so two uploads of the library never overlap; it is internal so other sync
     * code can take the same lock.
     */
    internal val syncMutex = Mutex()

    /** The library as one value, published after every change (the extension files read it). */
    internal data class LibraryState(
        val watch: Map<String, WatchEntry> = emptyMap(),
        val recentQueries: Map<String, Long> = emptyMap(),
        val searchQueries: Map<String, Long> = emptyMap(),
    )

    /**
     * Initial empty value; publishState replaces it on init and on every notifyChanged.
     */
    internal val state = MutableStateFlow(LibraryState())

    /**
     * Frozen copy of the in-memory library, taken before switching files so the guest data can be
     * merged into the account that loads next.
     */
    private data class LibrarySnapshot(
        val list: Map<String, CatalogItem>,
        val listAddedAt: Map<String, Long>,
        val watch: Map<String, WatchEntry>,
        val history: Map<String, WatchEntry>,
        val watchPeaks: Map<String, Long>,
        val bankedWatchMs: Long,
        val lifetimeWatchMs: Long,
        val search: List<CatalogItem>,
        val searchClickedAt: Map<String, Long>,
    )

    /**
     * Runs only once, guarded by appContext. The application context is kept rather than the
     * caller's, and the guest file is selected, loaded and published before any account binding.
     */
    fun init(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext
        switchPrefs(null)
        loadAll()
        publishState()
    }

    /** The signed-in uid whose library is loaded, null for a guest. */
    fun uid(): String? = activeUid

    /**
     * Returns a copy taken under the lock, so callers can iterate it while the library keeps
     * changing.
     */
    fun recentQueriesSnapshot(): Map<String, Long> = synchronized(listLock) { recentQueries.toMap() }

    /**
     * The maps are copied inside the lock; StateFlow skips emitting when the new value equals the
     * current one.
     */
    private fun publishState() {
        state.value = synchronized(listLock) {
            LibraryState(watchByKey.toMap(), recentQueries.toMap(), searchClickedAt.toMap())
        }
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Called after the lock is released by most mutators. runCatching lets the remaining listeners
     * still run when one of them throws.
     */
    private fun notifyChanged() {
        publishState()
        listeners.forEach { runCatching { it() } }
    }

    /** Merges guest + cloud when signing in. */
    suspend fun bindAccount(uid: String?, mergeGuestLocal: Boolean, pullCloud: Boolean) {
        // The guest data is snapshotted only when merging is requested and the current library is
        // a guest one, and it must be taken before switchPrefs and loadAll replace memory.
        val guestSnapshot = if (mergeGuestLocal && activeUid == null) snapshotMemory() else null
        // Order matters: select the account file, load it, overlay the guest snapshot, write the
        // merged result, then notify.
        switchPrefs(uid)
        loadAll()
        guestSnapshot?.let { snap ->
            mergeSnapshot(snap)
            persistAll()
        }
        notifyChanged()
        when {
            pullCloud -> {
                // The pull runs on the IO dispatcher, and listeners are notified a second time
                // afterwards so they see anything the pull changed.
                withContext(Dispatchers.IO) { UserCloudStore.pullLibrary(uid) }
                notifyChanged()
            }
            else -> flushPendingCloudIfDirty()
        }
    }

    /**
     * No-op for a guest. The pending debounced push is cancelled before the account file is
     * swapped out for the guest file.
     */
    fun unbindToGuest() {
        if (activeUid == null) return
        pushJob?.cancel()
        switchPrefs(null)
        loadAll()
        notifyChanged()
    }

    fun isOnList(id: String): Boolean = synchronized(listLock) { listItems.containsKey(id) }

    /** @return true if now saved, false if removed */
    fun toggleList(item: CatalogItem): Boolean = synchronized(listLock) {
        // The whole body runs inside listLock, so here notifyChanged and schedulePush execute
        // while the lock is still held.
        val removing = listItems.containsKey(item.id)
        if (removing) {
            listItems.remove(item.id)
            listAddedAt.remove(item.id)
        } else {
            listItems[item.id] = item
            // The add time is later compared during cloud and guest merges, where the newer
            // timestamp wins.
            listAddedAt[item.id] = System.currentTimeMillis()
        }
        persistList()
        notifyChanged()
        schedulePush()
        !removing
    }

    fun myListItems(): List<CatalogItem> = synchronized(listLock) {
        // LinkedHashMap keeps insertion order, and a removed-then-re-added title goes to the end,
        // so reversing yields newest-saved first.
        listItems.values.reversed()
    }

    fun upsertProgress(
        item: CatalogItem,
        season: Int,
        episode: Int,
        episodeTitle: String,
        positionMs: Long,
        durationMs: Long,
        /** When true, pushes to the cloud immediately. */
        syncCloud: Boolean = false,
    ) {
        // Positions under 5 seconds are dropped completely, so they reach neither Continue nor
        // History.
        if (positionMs < MinContinueMs) return
        synchronized(listLock) {
            val entry = WatchEntry(
                item = item,
                season = season,
                episode = episode,
                episodeTitle = episodeTitle,
                positionMs = positionMs,
                durationMs = durationMs.coerceAtLeast(0L),
                updatedAt = System.currentTimeMillis(),
            )
            // Removing before re-inserting moves the key to the end of insertion order, which
            // continueWatching reverses to put the latest playback first.
            watchByKey.remove(entry.key)
            watchByKey[entry.key] = entry
            // History is keyed by title id, so the most recent episode played replaces the earlier
            // one for that show.
            historyById[entry.item.id] = entry
            recordPeakLocked(entry.key, entry.positionMs)
            // Example: an 81st key removes whichever record has the smallest updatedAt, whatever
            // its position in insertion order.
            while (watchByKey.size > MaxHistory) {
                val oldest = watchByKey.entries.minByOrNull { it.value.updatedAt }?.key ?: break
                watchByKey.remove(oldest)
            }
            persistWatch()
            persistHistory()
            // Only the dirty flag is set here; nothing is pushed unless syncCloud is true, leaving
            // the pending change for a later push or flush.
            markCloudDirtyLocked()
        }
        notifyChanged()
        if (syncCloud) pushCloudNow()
    }

    /** Picks the freshest watch record for a title (any season/episode). */
    fun progressFor(id: String): WatchEntry? = synchronized(listLock) {
        // Scans every resume key belonging to the title, covering all of its episodes, and keeps
        // the newest.
        watchByKey.values.filter { it.item.id == id }.maxByOrNull { it.updatedAt }
    }

    /** Looks up a single episode's progress by season + episode. Returns null when no record. */
    fun episodeProgressFor(id: String, season: Int, episode: Int): WatchEntry? = synchronized(listLock) {
        // Example: id "m1", season 2, episode 5 looks up "m1:2:5"; a season or episode of 0 falls
        // back to the bare id "m1".
        val key = if (season > 0 && episode > 0) "$id:$season:$episode" else id
        watchByKey[key]
    }

    fun allEpisodeProgress(id: String): List<WatchEntry> = synchronized(listLock) {
        watchByKey.values.filter { it.item.id == id }
    }

    fun continueWatching(limit: Int = ContinueRowCap): List<WatchEntry> = synchronized(listLock) {
        // Newest first by insertion order. Records at or past 95% of a known duration, or under 5
        // seconds, are skipped before the limit is applied.
        watchByKey.values.toList().asReversed()
            .filter { !isFinished(it) && it.positionMs >= MinContinueMs }
            .take(limit)
    }

    fun lifetimeWatchMs(): Long = synchronized(listLock) {
        // Example: saved 600000, banked 0 and peaks of 180000 plus 240000 give max(600000, 420000)
        // = 600000.
        maxOf(savedLifetimeWatchMs, bankedWatchMs + watchPeaks.values.sum())
    }

    @Deprecated("Use lifetimeWatchMs", ReplaceWith("lifetimeWatchMs()"))
    fun totalContinueWatchMs(): Long = lifetimeWatchMs()

    fun history(): List<WatchEntry> = synchronized(listLock) {
        // Sorted by last update, newest first, whatever the insertion order.
        historyById.values.sortedByDescending { it.updatedAt }
    }

    /** Refreshes catalog card fields for saved watch, history, list and search rows with fresher metadata. */
    fun patchItemMetadata(item: CatalogItem) {
        // Blank ids are ignored, since they would match stored rows that have no id.
        if (item.id.isBlank()) return
        synchronized(listLock) {
            var touchedWatch = false
            // Assigning to a key that already exists is not a structural change, so it is allowed
            // while iterating and keeps the Continue order intact.
            watchByKey.entries.forEach { (key, entry) ->
                if (entry.item.id == item.id) {
                    watchByKey[key] = entry.copy(item = mergeCatalogItem(entry.item, item))
                    touchedWatch = true
                }
            }
            historyById[item.id]?.let { entry ->
                historyById[item.id] = entry.copy(item = mergeCatalogItem(entry.item, item))
            }
            listItems[item.id]?.let { stored ->
                listItems[item.id] = mergeCatalogItem(stored, item)
            }
            recentSearch.replaceAll { stored ->
                if (stored.id == item.id) mergeCatalogItem(stored, item) else stored
            }
            // Only the stores that actually hold this id are rewritten.
            if (touchedWatch) persistWatch()
            if (historyById.containsKey(item.id)) persistHistory()
            if (listItems.containsKey(item.id)) persistList()
            if (recentSearch.any { it.id == item.id }) persistSearch()
        }
        notifyChanged()
    }

    /**
     * Non-blank fresh text fields win and blank ones keep the stored value. detailed stays true
     * once set, and fields not listed (id, tone, slug, subject fields) come from the stored copy.
     */
    private fun mergeCatalogItem(stored: CatalogItem, fresh: CatalogItem): CatalogItem = stored.copy(
        title = fresh.title.ifBlank { stored.title },
        rating = fresh.rating.ifBlank { stored.rating },
        runtime = fresh.runtime.ifBlank { stored.runtime },
        year = fresh.year.ifBlank { stored.year },
        genres = fresh.genres.ifBlank { stored.genres },
        synopsis = fresh.synopsis.ifBlank { stored.synopsis },
        quality = fresh.quality.ifBlank { stored.quality },
        country = fresh.country.ifBlank { stored.country },
        production = fresh.production.ifBlank { stored.production },
        posterUrl = fresh.posterUrl.ifBlank { stored.posterUrl },
        backdropUrl = fresh.backdropUrl.ifBlank { stored.backdropUrl },
        detailed = stored.detailed || fresh.detailed,
    )

    fun removeContinue(id: String) {
        synchronized(listLock) {
            // Matches the movie key and every episode key of the form "id:…"; each removed
            // position is recorded as a peak first so the lifetime total keeps it.
            watchByKey.keys.filter { it == id || it.startsWith("$id:") }.forEach { key ->
                watchByKey.remove(key)?.let { recordPeakLocked(key, it.positionMs) }
            }
            // The high-water mark is raised before persisting, so the stored lifetime never drops
            // when rows disappear.
            savedLifetimeWatchMs = maxOf(savedLifetimeWatchMs, bankedWatchMs + watchPeaks.values.sum())
            persistWatch()
            persistPeaks()
            markCloudDirtyLocked()
        }
        notifyChanged()
        pushCloudNow()
    }

    /** Removes every title from the Continue row. */
    fun clearContinueWatching() {
        synchronized(listLock) {
            // An empty row returns while still inside the lock, with no persist, notify or push.
            if (watchByKey.isEmpty()) return
            watchByKey.entries.forEach { (key, entry) -> recordPeakLocked(key, entry.positionMs) }
            watchByKey.clear()
            savedLifetimeWatchMs = maxOf(savedLifetimeWatchMs, bankedWatchMs + watchPeaks.values.sum())
            persistWatch()
            persistPeaks()
            markCloudDirtyLocked()
        }
        notifyChanged()
        pushCloudNow()
    }

    fun clearHistory() {
        synchronized(listLock) {
            // Peaks are recorded under each entry's own resume key before the map is cleared, so
            // watch time from history-only titles is kept.
            historyById.values.forEach { recordPeakLocked(it.key, it.positionMs) }
            savedLifetimeWatchMs = maxOf(savedLifetimeWatchMs, bankedWatchMs + watchPeaks.values.sum())
            historyById.clear()
            persistHistory()
            persistPeaks()
            markCloudDirtyLocked()
        }
        notifyChanged()
        pushCloudNow()
    }

    fun clearSearchHistory() {
        synchronized(listLock) {
            recentSearch.clear()
            searchClickedAt.clear()
            recentQueries.clear()
            persistSearch()
            persistRecentQueries()
            markCloudDirtyLocked()
        }
        notifyChanged()
        pushCloudNow()
        // Besides the library push, signed-in users with a non-blank uid get a separate cloud call
        // to clear search history.
        activeUid?.takeIf { it.isNotBlank() }?.let { uid ->
            syncScope.launch { UserCloudStore.clearSearchHistory(uid) }
        }
    }

    /** Wipe All Data — Continue / History / Search (My List untouched). */
    fun clearMyBoardData() {
        // Typed search phrases (recentQueries) and My List are left untouched here; only Continue,
        // History and tapped results are wiped.
        synchronized(listLock) {
            watchByKey.entries.forEach { (key, entry) -> recordPeakLocked(key, entry.positionMs) }
            historyById.values.forEach { recordPeakLocked(it.key, it.positionMs) }
            savedLifetimeWatchMs = maxOf(savedLifetimeWatchMs, bankedWatchMs + watchPeaks.values.sum())
            watchByKey.clear()
            historyById.clear()
            recentSearch.clear()
            searchClickedAt.clear()
            persistWatch()
            persistHistory()
            persistSearch()
            persistPeaks()
            markCloudDirtyLocked()
        }
        notifyChanged()
        pushCloudNow()
    }

    fun removeHistoryEntry(key: String) {
        synchronized(listLock) {
            // The key is looked up in historyById, whose keys are title ids; a miss still
            // re-persists and marks the library dirty.
            historyById.remove(key)?.let { recordPeakLocked(it.key, it.positionMs) }
            savedLifetimeWatchMs = maxOf(savedLifetimeWatchMs, bankedWatchMs + watchPeaks.values.sum())
            persistHistory()
            persistPeaks()
            markCloudDirtyLocked()
        }
        notifyChanged()
        pushCloudNow()
    }

    fun addRecentSearch(item: CatalogItem) {
        synchronized(listLock) {
            // Removing any earlier copy and inserting at index 0 moves a repeat tap to the front
            // without creating a duplicate.
            recentSearch.removeAll { it.id == item.id }
            recentSearch.add(0, item)
            searchClickedAt[item.id] = System.currentTimeMillis()
            // Past MaxSearch (30) entries, the tail item and its tap time are dropped together so
            // the two stores stay in step.
            while (recentSearch.size > MaxSearch) {
                val removed = recentSearch.removeAt(recentSearch.lastIndex)
                searchClickedAt.remove(removed.id)
            }
            persistSearch()
        }
        notifyChanged()
        schedulePush()
    }

    fun recentSearches(): List<CatalogItem> = synchronized(listLock) { recentSearch.toList() }

    /** Newest-first search phrases (max 3) for Search-page chips. */
    fun recentQueryStrings(): List<String> = synchronized(listLock) {
        recentQueries.entries.sortedByDescending { it.value }.map { it.key }.take(MaxRecentQueries)
    }

    /** Saves a typed query. Newest replaces; max 3 saved. Only a new query is pushed to the cloud. */
    fun addRecentQuery(raw: String) {
        // Example: "  dune part two  " is stored as "dune part two"; anything longer than 80
        // characters is cut, and a blank result is ignored.
        val cleaned = raw.trim().take(80)
        if (cleaned.isEmpty()) return
        val isNew: Boolean
        synchronized(listLock) {
            // Matching ignores case and keeps the first spelling: entering "dune" after "Dune"
            // refreshes the time under "Dune" and counts as not new.
            val existing = recentQueries.keys.firstOrNull { it.equals(cleaned, ignoreCase = true) }
            if (existing != null) {
                recentQueries.remove(existing)
                recentQueries[existing] = System.currentTimeMillis()
                isNew = false
            } else {
                recentQueries[cleaned] = System.currentTimeMillis()
                isNew = true
            }
            while (recentQueries.size > MaxRecentQueries) {
                val oldest = recentQueries.entries.minByOrNull { it.value }?.key ?: break
                recentQueries.remove(oldest)
            }
            persistRecentQueries()
        }
        notifyChanged()
        // Only a new phrase is sent, and it goes through pushRecentQueries rather than the full
        // library push; the dirty flag is not set.
        if (!isNew) return
        activeUid?.takeIf { it.isNotBlank() }?.let { uid ->
            val snapshot = synchronized(listLock) { recentQueries.toMap() }
            syncScope.launch {
                UserCloudStore.pushRecentQueries(uid, snapshot)
            }
        }
    }

    fun clearRecentQueries() {
        synchronized(listLock) {
            // Nothing is cleared, written or pushed when the list is already empty.
            if (recentQueries.isEmpty()) return
            recentQueries.clear()
            persistRecentQueries()
        }
        notifyChanged()
        activeUid?.takeIf { it.isNotBlank() }?.let { uid ->
            syncScope.launch { UserCloudStore.pushRecentQueries(uid, emptyMap()) }
        }
    }

    /**
     * Maps and lists are copied so the snapshot stays fixed after loadAll clears the live
     * collections.
     */
    private fun snapshotMemory(): LibrarySnapshot = synchronized(listLock) {
        LibrarySnapshot(
            list = listItems.toMap(),
            listAddedAt = listAddedAt.toMap(),
            watch = watchByKey.toMap(),
            history = historyById.toMap(),
            watchPeaks = watchPeaks.toMap(),
            bankedWatchMs = bankedWatchMs,
            lifetimeWatchMs = lifetimeWatchMs().coerceAtLeast(savedLifetimeWatchMs),
            search = recentSearch.toList(),
            searchClickedAt = searchClickedAt.toMap(),
        )
    }

    /**
     * Same rules as mergeCloud: on equal timestamps the incoming record wins, and every incoming
     * position is recorded as a peak.
     */
    private fun mergeSnapshot(snap: LibrarySnapshot) {
        synchronized(listLock) {
            snap.watch.forEach { (key, incoming) ->
                val existing = watchByKey[key]
                if (existing == null || incoming.updatedAt >= existing.updatedAt) {
                    watchByKey[key] = incoming
                }
                recordPeakLocked(key, incoming.positionMs)
                val hist = historyById[incoming.item.id]
                if (hist == null || incoming.updatedAt >= hist.updatedAt) {
                    historyById[incoming.item.id] = incoming
                }
            }
            snap.history.forEach { (key, incoming) ->
                val h = historyById[key]
                if (h == null || incoming.updatedAt >= h.updatedAt) historyById[key] = incoming
                recordPeakLocked(incoming.key, incoming.positionMs)
            }
            snap.watchPeaks.forEach { (k, v) -> recordPeakLocked(k, v) }
            // Banked time takes the larger of the two sides, and the saved lifetime is then raised
            // to at least the merged banked time plus peaks.
            bankedWatchMs = maxOf(bankedWatchMs, snap.bankedWatchMs)
            savedLifetimeWatchMs = maxOf(
                savedLifetimeWatchMs,
                snap.lifetimeWatchMs.coerceAtLeast(bankedWatchMs + watchPeaks.values.sum()),
            )
            snap.list.forEach { (key, item) ->
                val incomingTs = snap.listAddedAt[key] ?: 0L
                val existingTs = listAddedAt[key] ?: 0L
                if (!listItems.containsKey(key) || incomingTs >= existingTs) {
                    listItems[key] = item
                    listAddedAt[key] = incomingTs.coerceAtLeast(1L)
                }
            }
            snap.search.forEach { item ->
                val incomingTs = snap.searchClickedAt[item.id] ?: 0L
                val existingTs = searchClickedAt[item.id] ?: 0L
                if (!searchClickedAt.containsKey(item.id) || incomingTs >= existingTs) {
                    recentSearch.removeAll { it.id == item.id }
                    recentSearch.add(0, item)
                    searchClickedAt[item.id] = incomingTs.coerceAtLeast(1L)
                }
            }
            // Items were pushed to the front in iteration order, so the list is sorted again by
            // tap time to restore newest first.
            if (recentSearch.size > 1) {
                recentSearch.sortByDescending { searchClickedAt[it.id] ?: 0L }
            }
            // Merged data can exceed the caps, so Continue records and search results are trimmed
            // before the lock is released.
            trimCapsLocked()
        }
    }

    /**
     * Folds a downloaded library into memory by newest-timestamp-wins; banked time is not merged
     * here. Only peaks and recent queries are written at the end, so other merged collections stay
     * in memory until a persist helper such as persistAll runs.
     */
    internal fun mergeCloud(cloud: UserCloudStore.CloudLibrary) {
        synchronized(listLock) {
            cloud.watch.forEach { (key, incoming) ->
                val existing = watchByKey[key]
                if (existing == null || incoming.updatedAt >= existing.updatedAt) {
                    watchByKey[key] = incoming
                }
                recordPeakLocked(key, incoming.positionMs)
                val hist = historyById[incoming.item.id]
                if (hist == null || incoming.updatedAt >= hist.updatedAt) {
                    historyById[incoming.item.id] = incoming
                }
            }
            cloud.history.forEach { (key, incoming) ->
                val h = historyById[key]
                if (h == null || incoming.updatedAt >= h.updatedAt) historyById[key] = incoming
                recordPeakLocked(incoming.key, incoming.positionMs)
            }
            cloud.watchPeaks.forEach { (k, v) -> recordPeakLocked(k, v) }
            savedLifetimeWatchMs = maxOf(
                savedLifetimeWatchMs,
                cloud.lifetimeWatchMs.coerceAtLeast(bankedWatchMs + watchPeaks.values.sum()),
            )
            cloud.myList.forEach { (key, item) ->
                val incomingTs = cloud.myListAddedAt[key] ?: 0L
                val existingTs = listAddedAt[key] ?: 0L
                val keep = !listItems.containsKey(key) || incomingTs >= existingTs
                if (keep) {
                    listItems[key] = item
                    listAddedAt[key] = incomingTs.coerceAtLeast(1L)
                }
            }
            cloud.search.forEach { item ->
                val incomingTs = cloud.searchClickedAt[item.id] ?: 0L
                val existingTs = searchClickedAt[item.id] ?: 0L
                if (!searchClickedAt.containsKey(item.id) || incomingTs >= existingTs) {
                    recentSearch.removeAll { it.id == item.id }
                    recentSearch.add(0, item)
                    searchClickedAt[item.id] = incomingTs.coerceAtLeast(1L)
                }
            }
            if (recentSearch.size > 1) {
                recentSearch.sortByDescending { searchClickedAt[it.id] ?: 0L }
            }
            cloud.recentQueries.forEach { (query, clickedAt) ->
                val existing = recentQueries.keys.firstOrNull { it.equals(query, ignoreCase = true) } ?: query
                val existingTs = recentQueries[existing] ?: 0L
                if (clickedAt >= existingTs) {
                    if (existing != query) recentQueries.remove(existing)
                    recentQueries[query] = clickedAt
                }
            }
            // Cloud and local phrases together can exceed three, so the oldest timestamps are
            // dropped.
            while (recentQueries.size > MaxRecentQueries) {
                val oldest = recentQueries.entries.minByOrNull { it.value }?.key ?: break
                recentQueries.remove(oldest)
            }
            trimCapsLocked()
            persistPeaks()
            persistRecentQueries()
        }
    }

    /**
     * Blank keys and non-positive positions are ignored. A peak only rises: recording 120000 over
     * a stored 90000 replaces it and raises the saved lifetime, while 60000 changes nothing.
     */
    private fun recordPeakLocked(key: String, positionMs: Long) {
        if (key.isBlank() || positionMs <= 0L) return
        // Peaks are stored under the sanitised key from peakKey, not under the raw resume key.
        val peakKey = peakKey(key)
        val existing = watchPeaks[peakKey] ?: 0L
        if (positionMs > existing) {
            watchPeaks[peakKey] = positionMs
            savedLifetimeWatchMs = maxOf(savedLifetimeWatchMs, bankedWatchMs + watchPeaks.values.sum())
        }
    }

    /** Peak map key for a resume key: '/' and '.' become '_', blank becomes "_". */
    private fun peakKey(key: String): String =
        key.replace('/', '_').replace('.', '_').ifBlank { "_" }

    /**
     * Applies both caps used after merges: the oldest Continue records by updatedAt, then the tail
     * of recent searches along with their tap times.
     */
    private fun trimCapsLocked() {
        while (watchByKey.size > MaxHistory) {
            val oldest = watchByKey.entries.minByOrNull { it.value.updatedAt }?.key ?: break
            watchByKey.remove(oldest)
        }
        while (recentSearch.size > MaxSearch) {
            recentSearch.removeAt(recentSearch.lastIndex).let { searchClickedAt.remove(it.id) }
        }
    }

    /**
     * Guests are skipped. Each call cancels the previous timer, so three edits inside three
     * seconds lead to one push carrying the latest state.
     */
    private fun schedulePush() {
        val uid = activeUid ?: return
        markCloudDirty()
        pushJob?.cancel()
        pushJob = syncScope.launch {
            delay(CloudPushDebounceMs)
            syncMutex.withLock {
                pushCloudLocked(uid)
                // The dirty flag is cleared only after pushLibrary returns normally; if it throws,
                // the flag stays set for a later attempt.
                synchronized(listLock) { clearCloudDirtyLocked() }
            }
        }
    }

    /**
     * Also cancels any debounced push, since this one uploads the same current state immediately.
     */
    fun pushCloudNow() {
        val uid = activeUid ?: return
        pushJob?.cancel()
        syncScope.launch {
            syncMutex.withLock {
                pushCloudLocked(uid)
                synchronized(listLock) { clearCloudDirtyLocked() }
            }
        }
    }

    /**
     * Last chance to persist watch progress before a process death (uncaught exception).
     * Best-effort only — never throws.
     */
    fun flushCloudSyncOnCrash() {
        val uid = activeUid ?: return
        if (!cloudDirty) return
        runCatching {
            // runBlocking holds the crashing thread for at most 1.5 seconds; a timeout or failure
            // is swallowed by runCatching.
            runBlocking(Dispatchers.IO) {
                withTimeout(1_500) {
                    syncMutex.withLock {
                        pushCloudLocked(uid)
                        synchronized(listLock) { clearCloudDirtyLocked() }
                    }
                }
            }
        }
    }

    /**
     * Used after binding without a cloud pull, so only a pending change triggers a push.
     */
    private fun flushPendingCloudIfDirty() {
        if (!cloudDirty) return
        pushCloudNow()
    }

    private fun markCloudDirty() {
        synchronized(listLock) { markCloudDirtyLocked() }
    }

    private fun markCloudDirtyLocked() {
        cloudDirty = true
        // Persisting the flag lets loadAll restore it, so a push interrupted by process death is
        // retried on the next bind.
        prefs?.edit()?.putBoolean(KeyCloudDirty, true)?.apply()
    }

    internal fun clearCloudDirtyLocked() {
        cloudDirty = false
        prefs?.edit()?.putBoolean(KeyCloudDirty, false)?.apply()
    }

    internal suspend fun pushCloudLocked(uid: String) {
        // Seven values are copied under the lock and destructured through Sept; the network call
        // then runs outside listLock.
        val (watch, items, search, addedAt, clickedAt, peaks, hist) = synchronized(listLock) {
            Sept(
                watchByKey.values.toList(),
                listItems.values.toList(),
                recentSearch.toList(),
                listAddedAt.toMap(),
                searchClickedAt.toMap(),
                watchPeaks.toMap(),
                historyById.values.toList(),
            )
        }
        val lifetime = synchronized(listLock) {
            // Computed from the copied peaks, so this total matches the peak map that gets
            // uploaded.
            maxOf(savedLifetimeWatchMs, bankedWatchMs + peaks.values.sum())
        }
        val queries = synchronized(listLock) { recentQueries.toMap() }
        UserCloudStore.pushLibrary(
            uid, watch, hist, items, search, addedAt, clickedAt, peaks, lifetime, queries,
        )
    }

    /**
     * Before init, nothing changes, activeUid included. A blank uid selects the guest file but
     * still sets activeUid to that blank string.
     */
    private fun switchPrefs(uid: String?) {
        val ctx = appContext ?: return
        activeUid = uid
        val name = if (!uid.isNullOrBlank()) "lumen_user_library_$uid" else PrefsGuest
        prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    private fun isFinished(entry: WatchEntry): Boolean {
        // An unknown or zero duration never counts as finished. Example: 6000000 ms of runtime
        // counts as finished from 5700000.
        if (entry.durationMs <= 0L) return false
        return entry.positionMs >= (entry.durationMs * 0.95).toLong()
    }

    private fun loadAll() {
        // Nothing is cleared or loaded until a preferences file has been selected.
        val pref = prefs ?: return
        synchronized(listLock) {
            listItems.clear()
            decodeItems(pref.getString(KeyList, null)).forEach { listItems[it.id] = it }
            listAddedAt.clear()
            decodeLongMap(pref.getString(KeyListAddedAt, null)).forEach { (key, ts) ->
                listAddedAt[key] = ts
            }
            // List items without a stored add time get the current time, so merges always have a
            // value to compare.
            listItems.keys.forEach { key ->
                if (!listAddedAt.containsKey(key)) listAddedAt[key] = System.currentTimeMillis()
            }
            watchByKey.clear()
            decodeWatch(pref.getString(KeyWatch, null)).forEach { watchByKey[it.key] = it }
            historyById.clear()
            decodeWatch(pref.getString(KeyHistory, null)).forEach { historyById[it.item.id] = it }
            // Seeding happens only when the History key was never written, not when it holds an
            // empty list that was saved after clearing.
            if (historyById.isEmpty() && !pref.contains(KeyHistory)) {
                // No stored History: seed it from Continue (latest per title).
                watchByKey.values.forEach { entry ->
                    val existing = historyById[entry.item.id]
                    if (existing == null || entry.updatedAt >= existing.updatedAt) {
                        historyById[entry.item.id] = entry
                    }
                }
            }
            watchPeaks.clear()
            // Non-positive stored peaks are dropped, matching what recordPeakLocked would accept.
            decodeLongMap(pref.getString(KeyWatchPeaks, null)).forEach { (key, ms) ->
                if (ms > 0L) watchPeaks[key] = ms
            }
            bankedWatchMs = pref.getLong(KeyBankedWatchMs, 0L).coerceAtLeast(0L)
            savedLifetimeWatchMs = pref.getLong(KeyLifetimeWatchMs, 0L).coerceAtLeast(0L)
            // Positions from loaded Continue and History entries are re-recorded, so peaks cover
            // them even if the stored peak map lagged behind.
            watchByKey.forEach { (key, entry) -> recordPeakLocked(key, entry.positionMs) }
            historyById.forEach { (_, entry) -> recordPeakLocked(entry.key, entry.positionMs) }
            savedLifetimeWatchMs = maxOf(
                savedLifetimeWatchMs,
                bankedWatchMs + watchPeaks.values.sum(),
            )
            // Writes back any peaks or totals raised during loading.
            if (watchPeaks.isNotEmpty() || savedLifetimeWatchMs > 0L) persistPeaks()
            recentSearch.clear()
            recentSearch.addAll(decodeItems(pref.getString(KeySearch, null)))
            searchClickedAt.clear()
            decodeLongMap(pref.getString(KeySearchClickedAt, null)).forEach { (key, ts) ->
                searchClickedAt[key] = ts
            }
            recentSearch.forEachIndexed { index, item ->
                if (!searchClickedAt.containsKey(item.id)) {
                    // Missing tap times are filled with now minus the list index, keeping index 0
                    // newest when the list is later sorted by time.
                    searchClickedAt[item.id] = System.currentTimeMillis() - index
                }
            }
            recentQueries.clear()
            decodeLongMap(pref.getString(KeyRecentQueries, null)).forEach { (key, ts) ->
                if (key.isNotBlank() && ts > 0L) recentQueries[key] = ts
            }
            // Older stored data may hold more than three phrases, so the extras are trimmed on
            // load.
            while (recentQueries.size > MaxRecentQueries) {
                val oldest = recentQueries.entries.minByOrNull { it.value }?.key ?: break
                recentQueries.remove(oldest)
            }
            // Restores whether a push was still pending when the file was last written.
            cloudDirty = pref.getBoolean(KeyCloudDirty, false)
        }
    }

    /**
     * Recent queries are not included here; they are written only by persistRecentQueries.
     */
    internal fun persistAll() {
        persistList()
        persistWatch()
        persistHistory()
        persistSearch()
        persistPeaks()
    }

    private fun persistHistory() {
        // Keys in historyById are not stored; loadAll rebuilds them from each entry's item id.
        prefs?.edit()?.putString(KeyHistory, encodeWatch(historyById.values.toList()))?.apply()
    }

    private fun persistList() {
        prefs?.edit()
            ?.putString(KeyList, encodeItems(listItems.values.toList()))
            ?.putString(KeyListAddedAt, encodeLongMap(listAddedAt))
            ?.apply()
    }

    private fun persistWatch() {
        // Writes peaks and both totals along with the Continue records, so callers of persistWatch
        // need no separate persistPeaks.
        prefs?.edit()
            ?.putString(KeyWatch, encodeWatch(watchByKey.values.toList()))
            ?.putString(KeyWatchPeaks, encodeLongMap(watchPeaks))
            ?.putLong(KeyBankedWatchMs, bankedWatchMs)
            ?.putLong(KeyLifetimeWatchMs, maxOf(savedLifetimeWatchMs, bankedWatchMs + watchPeaks.values.sum()))
            ?.apply()
    }

    private fun persistPeaks() {
        prefs?.edit()
            ?.putString(KeyWatchPeaks, encodeLongMap(watchPeaks))
            ?.putLong(KeyBankedWatchMs, bankedWatchMs)
            ?.putLong(KeyLifetimeWatchMs, maxOf(savedLifetimeWatchMs, bankedWatchMs + watchPeaks.values.sum()))
            ?.apply()
    }

    internal fun persistSearch() {
        prefs?.edit()
            ?.putString(KeySearch, encodeItems(recentSearch))
            ?.putString(KeySearchClickedAt, encodeLongMap(searchClickedAt))
            ?.apply()
    }

    internal fun persistRecentQueries() {
        prefs?.edit()?.putString(KeyRecentQueries, encodeLongMap(recentQueries))?.apply()
    }

    private fun encodeLongMap(map: Map<String, Long>): String {
        val o = JSONObject()
        // Keys keep their text unchanged, and values are written as JSON numbers.
        map.forEach { (key, ts) -> o.put(key, ts) }
        return o.toString()
    }

    private fun decodeLongMap(raw: String?): Map<String, Long> {
        if (raw.isNullOrBlank()) return emptyMap()
        // Unparsable JSON yields an empty map, and optLong turns a non-numeric value into 0
        // instead of failing.
        return runCatching {
            val o = JSONObject(raw)
            buildMap {
                val keys = o.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    put(key, o.optLong(key))
                }
            }
        }.getOrDefault(emptyMap())
    }

    private fun encodeItems(items: List<CatalogItem>): String {
        val arr = JSONArray()
        items.forEach { arr.put(itemJson(it)) }
        return arr.toString()
    }

    private fun decodeItems(raw: String?): List<CatalogItem> {
        if (raw.isNullOrBlank()) return emptyList()
        // Any parse error discards the whole list rather than skipping the bad element.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) add(parseItem(arr.getJSONObject(i)))
            }
        }.getOrDefault(emptyList())
    }

    private fun encodeWatch(entries: List<WatchEntry>): String {
        val arr = JSONArray()
        entries.forEach { e ->
            arr.put(
                JSONObject()
                    .put("item", itemJson(e.item))
                    .put("season", e.season)
                    .put("episode", e.episode)
                    .put("episodeTitle", e.episodeTitle)
                    .put("positionMs", e.positionMs)
                    .put("durationMs", e.durationMs)
                    .put("updatedAt", e.updatedAt),
            )
        }
        return arr.toString()
    }

    private fun decodeWatch(raw: String?): List<WatchEntry> {
        if (raw.isNullOrBlank()) return emptyList()
        // A single malformed entry, such as one missing its "item" object, makes runCatching
        // return an empty list for the whole store.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        WatchEntry(
                            item = parseItem(o.getJSONObject("item")),
                            season = o.optInt("season"),
                            episode = o.optInt("episode"),
                            episodeTitle = o.optString("episodeTitle"),
                            positionMs = o.optLong("positionMs"),
                            durationMs = o.optLong("durationMs"),
                            updatedAt = o.optLong("updatedAt"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Writes every CatalogItem field, including tone and the subject fields that mergeCatalogItem
     * never overwrites.
     */
    private fun itemJson(item: CatalogItem): JSONObject =
        JSONObject()
            .put("id", item.id)
            .put("title", item.title)
            .put("rating", item.rating)
            .put("runtime", item.runtime)
            .put("year", item.year)
            .put("genres", item.genres)
            .put("synopsis", item.synopsis)
            .put("quality", item.quality)
            .put("country", item.country)
            .put("production", item.production)
            .put("tone", item.tone)
            .put("posterUrl", item.posterUrl)
            .put("backdropUrl", item.backdropUrl)
            .put("slug", item.slug)
            .put("subjectId", item.subjectId)
            .put("subjectType", item.subjectType)
            .put("detailed", item.detailed)

    /**
     * Missing fields read as empty strings, 0 or false; tone falls back to the given default when
     * absent.
     */
    private fun parseItem(o: JSONObject): CatalogItem =
        CatalogItem(
            id = o.optString("id"),
            title = o.optString("title"),
            rating = o.optString("rating"),
            runtime = o.optString("runtime"),
            year = o.optString("year"),
            genres = o.optString("genres"),
            synopsis = o.optString("synopsis"),
            quality = o.optString("quality"),
            country = o.optString("country"),
            production = o.optString("production"),
            tone = o.optLong("tone", 0xFF1A1A1A),
            posterUrl = o.optString("posterUrl"),
            backdropUrl = o.optString("backdropUrl"),
            slug = o.optString("slug"),
            subjectId = o.optString("subjectId"),
            subjectType = o.optInt("subjectType"),
            detailed = o.optBoolean("detailed"),
        )

    /**
     * Cap on tapped search results, applied in addRecentSearch and trimCapsLocked.
     */
    private const val MaxSearch = 30

    /**
     * Seven-value holder with component functions, so pushCloudLocked can destructure one locked
     * copy into seven names.
     */
    private data class Sept<A, B, C, D, E, F, G>(
        val a: A, val b: B, val c: C, val d: D, val e: E, val f: F, val g: G,
    )
}
