/*
 * Persists a home catalog and three browse pages (home, movies, TV) as separate JSON files under
 * the app's files directory, and restores them together as a Snapshot. load returns null unless
 * all four files exist, parse, and the home page has content. save refuses an empty home page and
 * writes each file on its own. loadPreviousQualities scans the legacy and current directories to
 * recover per-item quality strings. The extension functions at the end convert models to and from
 * JSON, and the JSON keys written and read must stay in step.
 */
package tv.lumen.browse.data

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object CatalogDiskCache {

    private const val TAG = "LumenCatalogDisk"
    /**
     * load and save touch only this directory; LegacyDirs are read solely by
     * loadPreviousQualities.
     */
    private const val DirName = "catalog_cache_v5"
    /** Previous cache versions, also read for quality backfill. */
    private val LegacyDirs = listOf("catalog_cache_v3", "catalog_cache_v4")

    private const val HomeFile = "page_home.json"
    private const val MoviesFile = "page_movies.json"
    private const val TvFile = "page_tv.json"
    private const val CatalogFile = "home_catalog.json"

    /**
     * Only built once all four files have been read and parsed.
     */
    data class Snapshot(
        val catalog: HomeCatalog,
        val home: BrowsePage,
        val movies: BrowsePage,
        val tv: BrowsePage,
    )

    fun load(context: Context): Snapshot? {
        val dir = dir(context)
        val catalog = readCatalog(File(dir, CatalogFile)) ?: return null
        val home = readPage(File(dir, HomeFile)) ?: return null
        val movies = readPage(File(dir, MoviesFile)) ?: return null
        val tv = readPage(File(dir, TvFile)) ?: return null
        /**
         * Same emptiness rule save uses, so a page save would refuse is also never returned.
         */
        if (home.rows.isEmpty() && home.spotlight.isEmpty()) return null
        return Snapshot(catalog, home, movies, tv)
    }

    /**
     * Maps item id to (subjectType, quality). Directories are read legacy first and current last,
     * so a later directory overwrites an earlier one for the same id: "a" with "HD" in v3 and "4K"
     * in v5 yields "4K". Items with a blank quality are skipped, so they never erase an earlier
     * value.
     */
    fun loadPreviousQualities(context: Context): Map<String, Pair<Int, String>> {
        val out = HashMap<String, Pair<Int, String>>()
        for (legacy in LegacyDirs + DirName) {
            val catalog = readCatalog(File(File(context.filesDir, legacy), CatalogFile)) ?: continue
            ((catalog.spotlight + catalog.sections.flatMap { it.allItems + it.items })).forEach { item ->
                if (item.quality.isNotBlank()) out[item.id] = item.subjectType to item.quality
            }
        }
        return out
    }

    fun save(
        context: Context,
        catalog: HomeCatalog,
        home: BrowsePage,
        movies: BrowsePage,
        tv: BrowsePage,
    ) {
        // Keeps an empty home page from overwriting a usable snapshot on disk.
        if (home.rows.isEmpty() && home.spotlight.isEmpty()) {
            Log.w(TAG, "skip save — empty home page")
            return
        }
        val dir = dir(context)
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "could not create ${dir.absolutePath}")
            return
        }

        // Each write has its own runCatching, so one failed write does not stop the others and
        // nothing is logged for it.
        runCatching {
            File(dir, CatalogFile).writeText(catalog.toJson().toString())
        }
        runCatching {
            File(dir, HomeFile).writeText(home.toJson().toString())
        }
        runCatching {
            File(dir, MoviesFile).writeText(movies.toJson().toString())
        }
        runCatching {
            File(dir, TvFile).writeText(tv.toJson().toString())
        }
    }

    private fun dir(context: Context): File = File(context.filesDir, DirName)

    private fun readCatalog(file: File): HomeCatalog? {
        // Files under 8 bytes count as absent without parsing; "{}" (2 bytes) returns null.
        if (!file.isFile || file.length() < 8) return null
        return runCatching { JSONObject(file.readText()).toHomeCatalog() }
            .onFailure { Log.w(TAG, "read ${file.name} failed", it) }
            .getOrNull()
    }

    /**
     * Same size and parse rules as readCatalog.
     */
    private fun readPage(file: File): BrowsePage? {
        if (!file.isFile || file.length() < 8) return null
        return runCatching { JSONObject(file.readText()).toBrowsePage() }
            .onFailure { Log.w(TAG, "read ${file.name} failed", it) }
            .getOrNull()
    }
}

/**
 * Keys spotlight and rows are the ones toBrowsePage reads back.
 */
internal fun BrowsePage.toJson(): JSONObject = JSONObject().apply {
    put("spotlight", JSONArray().apply {
        spotlight.forEach { put(it.toJson()) }
    })
    put("rows", JSONArray().apply {
        rows.forEach { put(it.toJson()) }
    })
}

/**
 * Keys spotlight and sections are the ones toHomeCatalog reads back.
 */
internal fun HomeCatalog.toJson(): JSONObject = JSONObject().apply {
    put("spotlight", JSONArray().apply {
        spotlight.forEach { put(it.toJson()) }
    })
    put("sections", JSONArray().apply {
        sections.forEach { put(it.toJson()) }
    })
}

private fun CatalogRow.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("title", title)
    put("items", JSONArray().apply {
        items.forEach { put(it.toJson()) }
    })
    // allItems is omitted when empty; on read it then becomes a copy of items, so a row saved with
    // 3 items and no allItems loads with 3 of each.
    if (allItems.isNotEmpty()) {
        put("allItems", JSONArray().apply {
            allItems.forEach { put(it.toJson()) }
        })
    }
}

/**
 * Every key written here must match a key toItemList reads, or that field comes back as its
 * default.
 */
private fun CatalogItem.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("title", title)
    put("rating", rating)
    put("runtime", runtime)
    put("year", year)
    put("releaseDate", releaseDate)
    put("genres", genres)
    put("synopsis", synopsis)
    put("quality", quality)
    put("country", country)
    put("production", production)
    put("tone", tone)
    put("posterUrl", posterUrl)
    put("backdropUrl", backdropUrl)
    put("slug", slug)
    put("subjectId", subjectId)
    put("subjectType", subjectType)
    put("detailed", detailed)
    put("originalLanguage", originalLanguage)
}

/**
 * A missing array arrives as null and yields an empty list through the nullable receivers.
 */
internal fun JSONObject.toHomeCatalog(): HomeCatalog = HomeCatalog(
    spotlight = optJSONArray("spotlight").toItemList(),
    sections = optJSONArray("sections").toRowList(),
)

internal fun JSONObject.toBrowsePage(): BrowsePage = BrowsePage(
    spotlight = optJSONArray("spotlight").toItemList(),
    rows = optJSONArray("rows").toRowList(),
)

private fun JSONArray?.toRowList(): List<CatalogRow> {
    if (this == null) return emptyList()
    return buildList(length()) {
        for (i in 0 until length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val o = optJSONObject(i) ?: continue
            val items = o.optJSONArray("items").toItemList()
            // Falls back to items when allItems is missing or empty.
            val allItems = o.optJSONArray("allItems").toItemList().ifEmpty { items }
            add(CatalogRow(o.optString("id"), o.optString("title"), items, allItems))
        }
    }
}

private fun JSONArray?.toItemList(): List<CatalogItem> {
    if (this == null) return emptyList()
    return buildList(length()) {
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            val id = o.optString("id")
            // optString yields "" for a missing id, so items without an id are dropped.
            if (id.isBlank()) continue
            // Missing fields fall back to the opt defaults: "" for strings, 0 for subjectType,
            // false for detailed.
            add(
                CatalogItem(
                    id = id,
                    title = o.optString("title"),
                    rating = o.optString("rating"),
                    runtime = o.optString("runtime"),
                    year = o.optString("year"),
                    releaseDate = o.optString("releaseDate"),
                    genres = o.optString("genres"),
                    synopsis = o.optString("synopsis"),
                    quality = o.optString("quality"),
                    country = o.optString("country"),
                    production = o.optString("production"),
                    // Fallback ARGB tone when none was cached
                    tone = o.optLong("tone", 0xFF1A1A1AL),
                    posterUrl = o.optString("posterUrl"),
                    backdropUrl = o.optString("backdropUrl"),
                    slug = o.optString("slug"),
                    subjectId = o.optString("subjectId"),
                    subjectType = o.optInt("subjectType"),
                    detailed = o.optBoolean("detailed"),
                    originalLanguage = o.optString("originalLanguage"),
                ),
            )
        }
    }
}
