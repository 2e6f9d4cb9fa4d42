/*
 * Keeps one Firestore document per user under users/{uid}, holding profile fields next to library
 * maps for watch progress, watch history, My List, clicked search results, watch peaks and recent
 * queries. The profile methods write single fields with merge. fetchLibrary turns the loosely
 * typed maps back into a CloudLibrary, skipping malformed rows and recomputing peaks and lifetime
 * totals. pushLibrary does the reverse: it caps and rekeys each collection and writes them back,
 * but only when the signed-in FirebaseAuth user matches the uid. The helpers safeKey, longOf, str,
 * parseItem and parseWatch are shared by both directions, so the field names on each side have to
 * stay in step.
 */
package tv.lumen.browse.data

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await
import java.util.Locale

object UserCloudStore {

    /**
     * Returned by fetchProfile. A missing string field becomes empty, and showAdult18 defaults to
     * false when absent.
     */
    data class CloudProfile(
        val email: String,
        val displayName: String,
        val avatarId: Int,
        val showAdult18: Boolean = false,
    )

    /**
     * watch is keyed by WatchEntry.key, while history, myListAddedAt and searchClickedAt are keyed
     * by item id. search is ordered newest click first.
     */
    data class CloudLibrary(
        val watch: Map<String, WatchEntry>,
        val history: Map<String, WatchEntry> = emptyMap(),
        val myList: Map<String, CatalogItem>,
        val search: List<CatalogItem>,
        val myListAddedAt: Map<String, Long>,
        val searchClickedAt: Map<String, Long>,
        val watchPeaks: Map<String, Long> = emptyMap(),
        val lifetimeWatchMs: Long = 0L,
        val recentQueries: Map<String, Long> = emptyMap(),
    )

    /**
     * Caps both watchProgress and watchHistory in pushLibrary; the entries with the highest
     * updatedAt are kept.
     */
    private const val MaxWatchEntries = 80

    /**
     * A getter, not a cached value, so every Firestore access calls
     * FirestoreConfig.ensureConfigured before getInstance.
     */
    private val db get() = run {
        FirestoreConfig.ensureConfigured()
        FirebaseFirestore.getInstance()
    }

    private fun userDoc(uid: String) = db.collection("users").document(uid)

    // -------- Profile (name + email + avatar) --------

    suspend fun ensureProfile(uid: String, email: String, displayName: String, avatarId: Int) {
        val doc = userDoc(uid)
        // The read decides between two write shapes, so it must finish before either set is
        // issued.
        val snap = doc.get(Source.DEFAULT).await()
        if (snap.exists()) {
            // An existing document gets only its identity fields merged in, leaving createdAt, the
            // library maps and showAdult18 as stored.
            doc.set(
                mapOf(
                    "email" to email,
                    "displayName" to displayName,
                    "avatarId" to avatarId,
                    "uuid" to uid,
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
                SetOptions.merge(),
            ).await()
        } else {
            // Creates the document whole, seeding the empty library maps and showAdult18=false
            // that fetchLibrary and fetchProfile fall back on.
            doc.set(
                mapOf(
                    "email" to email,
                    "displayName" to displayName,
                    "avatarId" to avatarId,
                    "uuid" to uid,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp(),
                    "watchProgress" to emptyMap<String, Any>(),
                    "myList" to emptyMap<String, Any>(),
                    "searchHistory" to emptyMap<String, Any>(),
                    "showAdult18" to false,
                ),
            ).await()
        }
    }

    suspend fun updateProfile(
        uid: String,
        displayName: String,
        avatarId: Int,
        showAdult18: Boolean? = null,
    ) {
        val data = mutableMapOf<String, Any>(
            "displayName" to displayName,
            "avatarId" to avatarId,
            "updatedAt" to FieldValue.serverTimestamp(),
        )
        // A null showAdult18 leaves the stored flag untouched, because a merge only writes the
        // keys present in the map.
        if (showAdult18 != null) data["showAdult18"] = showAdult18
        userDoc(uid).set(data, SetOptions.merge()).await()
    }

    suspend fun updateContentPrefs(uid: String, showAdult18: Boolean) {
        // Changes the content flag without touching displayName or avatarId.
        userDoc(uid).set(
            mapOf(
                "showAdult18" to showAdult18,
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
            SetOptions.merge(),
        ).await()
    }

    suspend fun fetchProfile(uid: String, source: Source = Source.DEFAULT): CloudProfile? {
        val snap = userDoc(uid).get(source).await()
        // Null means no document yet, which differs from a document whose fields are empty.
        if (!snap.exists()) return null
        // avatarId defaults to 1 and is clamped to at least 1, so a stored 0 or -3 reads back as
        // 1.
        return CloudProfile(
            email = snap.getString("email").orEmpty(),
            displayName = snap.getString("displayName").orEmpty(),
            avatarId = (snap.getLong("avatarId") ?: 1L).toInt().coerceAtLeast(1),
            showAdult18 = snap.getBoolean("showAdult18") ?: false,
        )
    }

    // -------- Library (watch progress, My List, search history) --------

    suspend fun fetchLibrary(uid: String, source: Source = Source.DEFAULT): CloudLibrary {
        val snap = userDoc(uid).get(source).await()
        // A missing document yields an empty library; peaks, lifetime and recent queries take
        // their defaults.
        if (!snap.exists()) {
            return CloudLibrary(
                watch = emptyMap(),
                history = emptyMap(),
                myList = emptyMap(),
                search = emptyList(),
                myListAddedAt = emptyMap(),
                searchClickedAt = emptyMap(),
            )
        }

        // A field that is absent or not a map reads as empty instead of throwing.
        val watchRaw = snap.get("watchProgress") as? Map<*, *> ?: emptyMap<Any, Any>()
        val historyRaw = snap.get("watchHistory") as? Map<*, *> ?: emptyMap<Any, Any>()
        val myListRaw = snap.get("myList") as? Map<*, *> ?: emptyMap<Any, Any>()
        val searchRaw = snap.get("searchHistory") as? Map<*, *> ?: emptyMap<Any, Any>()
        val peaksRaw = snap.get("watchPeaks") as? Map<*, *> ?: emptyMap<Any, Any>()
        val recentRaw = snap.get("recentQueries") as? Map<*, *> ?: emptyMap<Any, Any>()

        val watch = mutableMapOf<String, WatchEntry>()
        watchRaw.forEach { (key, value) ->
            val map = value as? Map<*, *> ?: return@forEach
            // Rows that are not maps, or whose item has neither id nor subjectId, are skipped.
            val entry = parseWatch(key.toString(), map) ?: return@forEach
            watch[entry.key] = entry
        }

        val history = mutableMapOf<String, WatchEntry>()
        historyRaw.forEach { (key, value) ->
            val map = value as? Map<*, *> ?: return@forEach
            val entry = parseWatch(key.toString(), map) ?: return@forEach
            // Keyed by item id, so history holds one row per title even when several episodes were
            // stored.
            history[entry.item.id] = entry
        }
        // Documents without a watchHistory field: mirror resume rows into history.
        if (!snap.contains("watchHistory")) {
            watch.values.forEach { entry ->
                val prev = history[entry.item.id]
                // The history field is absent here, so prev can only come from another watch row
                // with the same item id. Example: two episodes updated at 100 and 200 leave the
                // 200 row, and a tie goes to the later row.
                if (prev == null || entry.updatedAt >= prev.updatedAt) {
                    history[entry.item.id] = entry
                }
            }
        }

        val myList = mutableMapOf<String, CatalogItem>()
        val myListAddedAt = mutableMapOf<String, Long>()
        // Sorting by addedAt before inserting into the insertion-ordered map puts the oldest
        // additions first; a missing addedAt sorts as 0, so that item goes first.
        myListRaw.entries
            .sortedBy { (it.value as? Map<*, *>)?.get("addedAt")?.let(::longOf) ?: 0L }
            .forEach { (_, value) ->
                val map = value as? Map<*, *> ?: return@forEach
                val item = parseItem(map) ?: return@forEach
                myList[item.id] = item
                // Written even when addedAt is missing, as 0.
                myListAddedAt[item.id] = longOf(map["addedAt"])
            }

        val searchClickedAt = mutableMapOf<String, Long>()
        // Each row records its click time in searchClickedAt, and the list is then sorted newest
        // first.
        val searchItems = searchRaw.mapNotNull { (_, value) ->
            val map = value as? Map<*, *> ?: return@mapNotNull null
            val item = parseItem(map) ?: return@mapNotNull null
            val clickedAt = longOf(map["clickedAt"])
            searchClickedAt[item.id] = clickedAt
            clickedAt to item
        }.sortedByDescending { it.first }.map { it.second }

        val watchPeaks = mutableMapOf<String, Long>()
        peaksRaw.forEach { (key, value) ->
            val peak = longOf(value)
            // Only positive stored peaks survive; the keys are used as stored.
            if (peak > 0L) watchPeaks[key.toString()] = peak
        }
        // A peak is raised to any higher current position. Example: stored 60000 with a watch
        // position of 90000 gives 90000.
        watch.forEach { (id, entry) ->
            val prev = watchPeaks[id] ?: 0L
            if (entry.positionMs > prev) watchPeaks[id] = entry.positionMs
        }
        history.values.forEach { entry ->
            val prev = watchPeaks[entry.key] ?: 0L
            if (entry.positionMs > prev) watchPeaks[entry.key] = entry.positionMs
        }

        val lifetime = snap.getLong("lifetimeWatchMs") ?: 0L
        // Lifetime never drops below the sum of peaks. Example: stored 100000 with peaks
        // 60000+90000 gives 150000.
        val lifetimeMs = maxOf(lifetime, watchPeaks.values.sum())

        val recentQueries = mutableMapOf<String, Long>()
        // A row may be a map {query, at} or a bare number keyed by the query text. The query falls
        // back to the key, and at is clamped to at least 1.
        recentRaw.forEach { (key, value) ->
            val map = value as? Map<*, *>
            val raw = if (map != null) str(map["query"]).ifBlank { key.toString() } else key.toString()
            val normalized = raw.trim()
            if (normalized.isBlank()) return@forEach
            val at = (if (map != null) longOf(map["at"]) else longOf(value)).coerceAtLeast(1L)
            val prev = recentQueries[normalized] ?: 0L
            // Keys that match after trimming collapse into one entry holding the latest time.
            if (at >= prev) recentQueries[normalized] = at
        }

        return CloudLibrary(
            watch = watch,
            history = history,
            myList = myList,
            search = searchItems,
            myListAddedAt = myListAddedAt,
            searchClickedAt = searchClickedAt,
            watchPeaks = watchPeaks,
            lifetimeWatchMs = lifetimeMs,
            recentQueries = recentQueries,
        )
    }

    suspend fun pushLibrary(
        uid: String,
        watch: Collection<WatchEntry>,
        history: Collection<WatchEntry> = emptyList(),
        myList: Collection<CatalogItem>,
        search: List<CatalogItem>,
        myListAddedAt: Map<String, Long> = emptyMap(),
        searchClickedAt: Map<String, Long> = emptyMap(),
        watchPeaks: Map<String, Long> = emptyMap(),
        lifetimeWatchMs: Long = 0L,
        recentQueries: Map<String, Long> = emptyMap(),
    ) {
        // When another user (or nobody) is signed in, the method returns without writing.
        if (FirebaseAuth.getInstance().currentUser?.uid != uid) return

        val watchOut = HashMap<String, Map<String, Any>>()
        // The newest 80 by updatedAt are kept. subjectId falls back to the item id, as parseItem
        // does on reading.
        watch.sortedByDescending { it.updatedAt }
            .take(MaxWatchEntries)
            .forEach { entry ->
                val subjectId = entry.item.subjectId.ifBlank { entry.item.id }
                watchOut[safeKey(entry.key)] = mapOf(
                    "subjectId" to subjectId,
                    "subjectType" to entry.item.subjectType,
                    "id" to entry.item.id,
                    "title" to entry.item.title,
                    "posterUrl" to entry.item.posterUrl,
                    "backdropUrl" to entry.item.backdropUrl,
                    "year" to entry.item.year,
                    "slug" to entry.item.slug,
                    "rating" to entry.item.rating,
                    "runtime" to entry.item.runtime,
                    "genres" to entry.item.genres,
                    "quality" to entry.item.quality,
                    "season" to entry.season,
                    "episode" to entry.episode,
                    "episodeTitle" to entry.episodeTitle,
                    "positionMs" to entry.positionMs,
                    "durationMs" to entry.durationMs,
                    "updatedAt" to entry.updatedAt,
                )
            }

        val historyOut = HashMap<String, Map<String, Any>>()
        history.sortedByDescending { it.updatedAt }
            .take(MaxWatchEntries)
            .forEach { entry ->
                val subjectId = entry.item.subjectId.ifBlank { entry.item.id }
                // Keyed by item id, matching how fetchLibrary keys history.
                historyOut[safeKey(entry.item.id)] = mapOf(
                    "subjectId" to subjectId,
                    "subjectType" to entry.item.subjectType,
                    "id" to entry.item.id,
                    "title" to entry.item.title,
                    "posterUrl" to entry.item.posterUrl,
                    "backdropUrl" to entry.item.backdropUrl,
                    "year" to entry.item.year,
                    "slug" to entry.item.slug,
                    "rating" to entry.item.rating,
                    "runtime" to entry.item.runtime,
                    "genres" to entry.item.genres,
                    "quality" to entry.item.quality,
                    "season" to entry.season,
                    "episode" to entry.episode,
                    "episodeTitle" to entry.episodeTitle,
                    "positionMs" to entry.positionMs,
                    "durationMs" to entry.durationMs,
                    "updatedAt" to entry.updatedAt,
                )
            }

        val myListOut = HashMap<String, Map<String, Any>>()
        myList.forEach { item ->
            if (item.id.isBlank()) return@forEach
            val subjectId = item.subjectId.ifBlank { item.id }
            myListOut[safeKey(item.id)] = mapOf(
                "subjectId" to subjectId,
                "subjectType" to item.subjectType,
                "id" to item.id,
                "title" to item.title,
                "posterUrl" to item.posterUrl,
                "backdropUrl" to item.backdropUrl,
                "year" to item.year,
                "slug" to item.slug,
                "rating" to item.rating,
                "runtime" to item.runtime,
                "genres" to item.genres,
                "quality" to item.quality,
                "addedAt" to (myListAddedAt[item.id] ?: System.currentTimeMillis()),
            )
        }

        val searchOut = HashMap<String, Map<String, Any>>()
        search.forEach { item ->
            if (item.id.isBlank()) return@forEach
            val subjectId = item.subjectId.ifBlank { item.id }
            searchOut[safeKey(item.id)] = mapOf(
                "subjectId" to subjectId,
                "subjectType" to item.subjectType,
                "id" to item.id,
                "title" to item.title,
                "posterUrl" to item.posterUrl,
                "backdropUrl" to item.backdropUrl,
                "year" to item.year,
                "slug" to item.slug,
                "rating" to item.rating,
                "runtime" to item.runtime,
                "genres" to item.genres,
                "quality" to item.quality,
                "clickedAt" to (searchClickedAt[item.id] ?: System.currentTimeMillis()),
            )
        }

        val peaksOut = HashMap<String, Long>()
        // Peaks of zero or less are not written.
        watchPeaks.forEach { (id, ms) ->
            if (ms > 0L) peaksOut[safeKey(id)] = ms
        }

        val recentQueriesOut = HashMap<String, Map<String, Any>>()
        // Only the three newest queries by time are kept. Each key is the lowercased, safeKey'd
        // text, while the stored query keeps its original case.
        recentQueries.entries
            .sortedByDescending { it.value }
            .take(3)
            .forEach { (query, at) ->
                val norm = query.trim()
                if (norm.isBlank()) return@forEach
                recentQueriesOut[safeKey(norm.lowercase(Locale.ROOT))] = mapOf(
                    "query" to norm,
                    "at" to at,
                )
            }

        val doc = userDoc(uid)
        // Keeps the written lifetime at least the sum of the written peaks, the same rule
        // fetchLibrary applies.
        val lifetimeMs = lifetimeWatchMs.coerceAtLeast(peaksOut.values.sum())
        val fields = mapOf(
            "watchProgress" to watchOut,
            "watchHistory" to historyOut,
            "myList" to myListOut,
            "searchHistory" to searchOut,
            "watchPeaks" to peaksOut,
            "recentQueries" to recentQueriesOut,
            "lifetimeWatchMs" to lifetimeMs,
            "updatedAt" to FieldValue.serverTimestamp(),
        )

        // update replaces each listed top-level field and fails when the document does not exist.
        // On any failure the set with merge creates the document or merges into it.
        val result = runCatching { doc.update(fields).await() }
        if (result.isFailure) {
            doc.set(fields, SetOptions.merge()).await()
        }
    }

    /**
     * Fetches the document from the server, merges it into the library and pushes the merged
     * library back (UserLibrary.bindAccount(uid)). A null uid does nothing.
     */
    suspend fun pullLibrary(uid: String?): Result<Unit> = UserLibrary.bindAccount(uid)

    /** Empties the signed-in user's searchHistory map. */
    suspend fun clearSearchHistory(uid: String) {
        // Same signed-in uid check as pushLibrary.
        if (FirebaseAuth.getInstance().currentUser?.uid != uid) return
        userDoc(uid).set(
            mapOf(
                "searchHistory" to emptyMap<String, Any>(),
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
            SetOptions.merge(),
        ).await()
    }

    /**
     * Persist only the signed-in user's three most recent queries.
     */
    suspend fun pushRecentQueries(uid: String, recentQueries: Map<String, Long>) {
        // Same signed-in uid check as pushLibrary.
        if (FirebaseAuth.getInstance().currentUser?.uid != uid) return
        val out = HashMap<String, Map<String, Any>>()
        recentQueries.entries
            .sortedByDescending { it.value }
            .take(3)
            .forEach { (query, at) ->
                val norm = query.trim()
                if (norm.isBlank()) return@forEach
                out[safeKey(norm.lowercase(Locale.ROOT))] = mapOf(
                    "query" to norm,
                    "at" to at,
                )
            }
        // mergeFields limits the write to recentQueries and updatedAt, so the library maps and
        // profile fields are left alone.
        userDoc(uid).set(
            mapOf(
                "recentQueries" to out,
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
            SetOptions.mergeFields("recentQueries", "updatedAt"),
        ).await()
    }

    /**
     * Replaces '/' and '.' with '_' and maps a blank id to "_". Example: "s1/e.2" becomes
     * "s1_e_2".
     */
    private fun safeKey(id: String): String =
        id.replace('/', '_').replace('.', '_').ifBlank { "_" }

    /**
     * Reads Firestore numbers and Timestamps as epoch milliseconds; strings, null and other types
     * give 0.
     */
    private fun longOf(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is Timestamp -> value.toDate().time
        else -> 0L
    }

    /**
     * Non-numeric values give 0; fractions are truncated.
     */
    private fun intOf(value: Any?): Int = (value as? Number)?.toInt() ?: 0

    /**
     * Null becomes empty; any other value uses its toString, so numbers become text.
     */
    private fun str(value: Any?): String = value?.toString().orEmpty()

    private fun parseItem(m: Map<*, *>): CatalogItem? {
        // The id falls back to subjectId. When both are blank the row is rejected, and every
        // caller skips it.
        val id = str(m["id"]).ifBlank { str(m["subjectId"]) }
        if (id.isBlank()) return null
        return CatalogItem(
            id = id,
            title = str(m["title"]),
            rating = str(m["rating"]),
            runtime = str(m["runtime"]),
            year = str(m["year"]),
            genres = str(m["genres"]),
            quality = str(m["quality"]).ifBlank { "HD" },
            posterUrl = str(m["posterUrl"]),
            backdropUrl = str(m["backdropUrl"]),
            slug = str(m["slug"]),
            subjectId = str(m["subjectId"]).ifBlank { id },
            subjectType = intOf(m["subjectType"]),
        )
    }

    /**
     * Reads the item from the same flat map as the playback fields; a missing number becomes 0.
     */
    private fun parseWatch(fallbackKey: String, m: Map<*, *>): WatchEntry? {
        val item = parseItem(m) ?: return null
        return WatchEntry(
            item = item,
            season = intOf(m["season"]),
            episode = intOf(m["episode"]),
            episodeTitle = str(m["episodeTitle"]),
            positionMs = longOf(m["positionMs"]),
            durationMs = longOf(m["durationMs"]),
            updatedAt = longOf(m["updatedAt"]),
        )
    }
}
