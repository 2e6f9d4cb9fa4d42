package tv.lumen.browse.data

import org.json.JSONArray
import org.json.JSONObject

internal fun BrowsePage.toJson(): JSONObject = JSONObject().apply {
    put("spotlight", JSONArray().apply {
        spotlight.forEach { put(it.toJson()) }
    })
    put("rows", JSONArray().apply {
        rows.forEach { put(it.toJson()) }
    })
}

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
    // allItems is left out when empty. The reader then fills it from items, which keeps the cached
    // JSON smaller.
    if (allItems.isNotEmpty()) {
        put("allItems", JSONArray().apply {
            allItems.forEach { put(it.toJson()) }
        })
    }
}

private fun CatalogItem.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("title", title)
    put("rating", rating)
    put("runtime", runtime)
    put("year", year)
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
}

internal fun JSONObject.toHomeCatalog(): HomeCatalog = HomeCatalog(
    spotlight = optJSONArray("spotlight").toItemList(),
    sections = optJSONArray("sections").toRowList(),
)

internal fun JSONObject.toBrowsePage(): BrowsePage = BrowsePage(
    spotlight = optJSONArray("spotlight").toItemList(),
    rows = optJSONArray("rows").toRowList(),
)

/**
 * A missing key gives null here, so an absent section reads as an empty list instead of throwing.
 */
private fun JSONArray?.toRowList(): List<CatalogRow> {
    if (this == null) return emptyList()
    // length() is only a capacity hint, since skipped entries leave the list shorter.
    return buildList(length()) {
        for (i in 0 until length()) {
            // Entries that are not JSON objects are skipped, so the list may come out shorter than
            // the array.
            val o = optJSONObject(i) ?: continue
            val items = o.optJSONArray("items").toItemList()
            // A row written with empty allItems comes back with allItems equal to items, so the
            // round trip is not exact for such rows.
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
            // A missing id reads as "" through optString, so items with no id or a blank id are
            // dropped rather than cached.
            if (id.isBlank()) continue
            add(
                CatalogItem(
                    id = id,
                    title = o.optString("title"),
                    rating = o.optString("rating"),
                    runtime = o.optString("runtime"),
                    year = o.optString("year"),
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
                ),
            )
        }
    }
}
