/*
 * Resolves an AniList anime id into an AnivexaMedia by querying an id-mapping service for the
 * MyAnimeList id, the AniList GraphQL API and Jikan. getMedia coalesces concurrent requests for
 * the same id through a mutex-guarded map of pending Deferreds and keeps each successful result in
 * memory with no eviction. resolveMedia does the fetching and merging, preferring AniList fields
 * and falling back to Jikan field by field. When the MAL id or the Jikan data is missing,
 * mediaFromAniList builds the result from AniList alone, and an exception is thrown only when no
 * usable source remains.
 */
package tv.lumen.browse.data.anivexa.engine

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Resolves an AniList ID into an [AnivexaMedia] (title, status, format, episode count). */
object AnivexaMediaResolver {

    private const val JIKAN = "https://api.jikan.moe/v4"
    private const val ARM = "https://arm.haglund.dev/api/v2/ids"
    private const val ANILIST = "https://graphql.anilist.co"

    /**
     * Maps Jikan status strings to AniList status names; an unmatched string leads to "RELEASING"
     * in resolveMedia.
     */
    private val statusMap = mapOf(
        "Currently Airing" to "RELEASING",
        "Finished Airing" to "FINISHED",
        "Not yet aired" to "NOT_YET_RELEASED",
        "On Hiatus" to "HIATUS",
    )

    /**
     * Normalises AniList statuses, reporting CANCELLED as FINISHED.
     */
    private val alStatusMap = mapOf(
        "RELEASING" to "RELEASING",
        "FINISHED" to "FINISHED",
        "NOT_YET_RELEASED" to "NOT_YET_RELEASED",
        "CANCELLED" to "FINISHED",
        "HIATUS" to "HIATUS",
    )

    /**
     * Both maps are read and written only under mutex.
     */
    private val resolved = LinkedHashMap<Int, AnivexaMedia>()
    private val inflight = LinkedHashMap<Int, Deferred<AnivexaMedia>>()
    private val mutex = Mutex()

    suspend fun getMedia(anilistId: Int): AnivexaMedia = withContext(Dispatchers.IO) {
        // Only the caller that launched the async sets this, so only it moves the result into
        // resolved and clears inflight.
        var owner = false
        val deferred = mutex.withLock {
            resolved[anilistId]?.let { return@withContext it }
            // The Deferred is created while holding the lock, so a second caller for the same id
            // finds it instead of starting another request.
            inflight[anilistId] ?: async { resolveMedia(anilistId) }.also { inflight[anilistId] = it; owner = true }
        }
        // Waiters get the owner's result or rethrow its exception.
        if (!owner) return@withContext deferred.await()
        try {
            val media = deferred.await()
            mutex.withLock { resolved[anilistId] = media; inflight.remove(anilistId) }
            media
        } catch (e: Exception) {
            // Dropping the failed Deferred lets a later call retry instead of reusing the failure.
            mutex.withLock { inflight.remove(anilistId) }
            throw e
        }
    }

    private suspend fun resolveMedia(anilistId: Int): AnivexaMedia {
        // Look up the MAL id through ARM
        val arm = AnivexaHttp.getText("$ARM?source=anilist&id=$anilistId")
        val armJson = if (arm != null) runCatching { JSONObject(arm) }.getOrNull() else null
        // A missing or non-positive id becomes null through the default of 0.
        val malId = armJson?.optInt("myanimelist", 0)?.takeIf { it > 0 }

        // AniList is fetched in every case, as the preferred source and as the fallback.
        val alMedia = fetchFromAniList(anilistId)

        if (malId == null) {
            return if (alMedia != null) mediaFromAniList(anilistId, null, alMedia)
            else throw IllegalStateException("No data found for AniList ID $anilistId")
        }

        // Fetch Jikan data with retry + AniList fallback
        var jikan: JSONObject? = null
        // Retries only while AniList data is absent, with delays of 500, 1000, 1500, 2000 and 2500
        // ms after successive failures. Any non-null response ends the loop, even if it fails to
        // parse.
        for (i in 0 until 5) {
            val text = AnivexaHttp.getText("$JIKAN/anime/$malId")
            if (text != null) {
                jikan = runCatching { JSONObject(text).optJSONObject("data") }.getOrNull()
                break
            }
            if (alMedia != null) break // Fall back to AniList immediately
            delay((i + 1) * 500L)
        }
        if (jikan == null) {
            return if (alMedia != null) mediaFromAniList(anilistId, malId, alMedia)
            else throw IllegalStateException("Jikan returned no data for MAL ID $malId")
        }

        // Jikan titles come before AniList synonyms, and distinct later drops repeats such as a
        // romaji title present in both.
        val titles = buildList {
            jikan.optJSONArray("titles")?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.optString("title")?.let { if (it.isNotBlank()) add(it) }
                }
            }
        }
        val synonyms = alMedia?.optJSONArray("synonyms")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()

        // orEmpty turns a missing AniList field into "", so the blank check falls through to the
        // Jikan value.
        val english = alMedia?.optJSONObject("title")?.optString("english").orEmpty().takeIf { it.isNotBlank() }
            ?: jikan.optString("title_english").takeIf { it.isNotBlank() }
        val romaji = alMedia?.optJSONObject("title")?.optString("romaji").orEmpty().takeIf { it.isNotBlank() }
            ?: jikan.optString("title").takeIf { it.isNotBlank() }
        val native = alMedia?.optJSONObject("title")?.optString("native").orEmpty().takeIf { it.isNotBlank() }
            ?: jikan.optString("title_japanese").takeIf { it.isNotBlank() }
        // For example, AniList "CANCELLED" gives FINISHED; with no AniList data, Jikan "On Hiatus"
        // gives HIATUS; otherwise RELEASING.
        val status = (alMedia?.optString("status")?.let { alStatusMap[it] })
            ?: statusMap[jikan.optString("status")]
            ?: "RELEASING"

        return AnivexaMedia(
            id = anilistId,
            idMal = malId,
            titleEnglish = english,
            titleRomaji = romaji,
            titleNative = native,
            status = status,
            format = alMedia?.optString("format")?.takeIf { it.isNotBlank() }
                ?: jikan.optString("type").takeIf { it.isNotBlank() },
            episodes = alMedia?.optInt("episodes", 0)?.takeIf { it > 0 }
                ?: jikan.optInt("episodes", 0).takeIf { it > 0 },
            seasonYear = alMedia?.optInt("seasonYear", 0)?.takeIf { it > 0 }
                ?: jikan.optInt("year", 0).takeIf { it > 0 },
            synonyms = (titles + synonyms).distinct(),
        )
    }

    /**
     * Builds the result from AniList data alone; malId is null when the mapping gave none.
     */
    private fun mediaFromAniList(anilistId: Int, malId: Int?, al: JSONObject): AnivexaMedia {
        val t = al.optJSONObject("title")
        return AnivexaMedia(
            id = anilistId, idMal = malId,
            titleEnglish = t?.optString("english")?.takeIf { it.isNotBlank() },
            titleRomaji = t?.optString("romaji")?.takeIf { it.isNotBlank() },
            titleNative = t?.optString("native")?.takeIf { it.isNotBlank() },
            status = alStatusMap[al.optString("status")] ?: "RELEASING",
            format = al.optString("format").takeIf { it.isNotBlank() },
            episodes = al.optInt("episodes", 0).takeIf { it > 0 },
            seasonYear = al.optInt("seasonYear", 0).takeIf { it > 0 },
            synonyms = al.optJSONArray("synonyms")?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() } } ?: emptyList(),
        )
    }

    private fun fetchFromAniList(id: Int): JSONObject? {
        // The query requests exactly the fields that resolveMedia and mediaFromAniList read.
        val body = org.json.JSONObject()
            .put("query", "query(\$id:Int){Media(id:\$id,type:ANIME){id title{english romaji native} status format episodes seasonYear synonyms}}")
            .put("variables", org.json.JSONObject().put("id", id))
            .toString()
        // A failed request yields null, and so does unparsable JSON or a response without
        // data.Media.
        val text = AnivexaHttp.postJson(ANILIST, body) ?: return null
        return runCatching {
            JSONObject(text).optJSONObject("data")?.optJSONObject("Media")
        }.getOrNull()
    }

    /** English, romaji and native titles followed by the synonyms. */
    fun buildTitles(media: AnivexaMedia): List<String> =
        listOfNotNull(media.titleEnglish, media.titleRomaji, media.titleNative) + media.synonyms
}
