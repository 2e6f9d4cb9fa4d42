// Stand-in for com.anilab.tv.server.AniListGraphClient of the AniLab TV app (another app's package, not
// served by any registry): one GraphQL POST to AniList, giving the response's `data` object.
package com.anilab.tv.server

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AniListGraphClient {
    private const val ENDPOINT = "https://graphql.anilist.co"

    /** Null on a transport failure, a non-2xx status or any GraphQL error. */
    fun queryAniList(query: String, variables: JSONObject): JSONObject? {
        val body = JSONObject().put("query", query).put("variables", variables).toString()
        val request =
            Request.Builder().url(ENDPOINT)
                .header("Accept", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
        val raw = LocalApiServer.http.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
            ?: return null
        val root = JSONObject(raw)
        if ((root.optJSONArray("errors")?.length() ?: 0) > 0) return null
        return root.optJSONObject("data")
    }
}
