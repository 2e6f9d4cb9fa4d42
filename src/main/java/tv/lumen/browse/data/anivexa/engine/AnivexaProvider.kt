/*
 * Contract for a named source that returns watch data per episode.
 */
package tv.lumen.browse.data.anivexa.engine

import org.json.JSONObject

interface AnivexaProvider {
    val slug: String
    suspend fun watch(anilistId: Int, audio: String, episode: Int): JSONObject
}
