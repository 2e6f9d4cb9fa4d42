package tv.lumen.browse.data.moviebox

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import tv.lumen.browse.data.CatalogItem

internal suspend fun MovieBoxClient.filterByGenre(
    genre: String,
    page: Int,
    perPage: Int,
): List<CatalogItem> {
    val want = genre.trim()
    // A blank or whitespace-only genre returns nothing without making a request.
    if (want.isEmpty()) return emptyList()
    val body = JSONObject().put("page", page).put("perPage", perPage).put("genre", want)
        .toString()
        .toRequestBody(MovieBoxClient.JSON_MEDIA)
    val json = request(
        Request.Builder()
            .url("https://h5-api.aoneroom.com/wefeed-h5api-bff/subject/filter")
            .post(body)
            .build(),
    )
    val data = json.optJSONObject("data") ?: return emptyList()
    // Results may sit under "items" or "list". If neither is present, the array is empty and so is
    // the result.
    val arr = data.optJSONArray("items") ?: data.optJSONArray("list") ?: JSONArray()
    val mapped = arr.toSearchItems()
    // Keep items whose comma-separated genres name the requested genre,
    // or whose genre text mentions it anywhere (case-insensitive).
    return mapped.filter { item ->
        item.genres.split(",").any { it.trim().equals(want, ignoreCase = true) }
            || item.genres.contains(want, ignoreCase = true)
    }.ifEmpty { arr.toSearchItems() } // fall back to the raw list rather than show empty
}
