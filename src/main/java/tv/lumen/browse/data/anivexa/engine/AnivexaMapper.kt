/*
 * Builds a cross-service id table for one AniList anime and caches it. mapAnimeIds checks
 * AnivexaCache, then runs the ARM id lookup, AnivexaMediaResolver and an AniList GraphQL relations
 * query in turn. It merges their synonyms, flattens direct and second-level relations into a
 * franchise list through franchiseEntry, and hashes a TheTVDB anchor into a numeric franchise id.
 * A failed fetch leaves its fields null rather than aborting the whole lookup.
 */
package tv.lumen.browse.data.anivexa.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves an AniList id into a cross-service id table plus optional AniList
 * franchise relations.
 */
object AnivexaMapper {
    private const val ARM = "https://arm.haglund.dev/api/v2/ids"
    private const val ANILIST = "https://graphql.anilist.co"

    /**
     * Requests relations two levels deep so a franchise can include relations of related entries,
     * not only direct ones.
     */
    private val Q_RELATIONS = """
      query (${'$'}id: Int) {
        Media(id: ${'$'}id, type: ANIME) {
          id synonyms
          relations {
            edges {
              relationType(version: 2)
              node {
                id type format title { romaji english native }
                relations {
                  edges {
                    relationType(version: 2)
                    node { id type format title { romaji english native } }
                  }
                }
              }
            }
          }
        }
      }
    """.trimIndent()

    suspend fun mapAnimeIds(anilistId: Int): JSONObject {
        // A cached result is returned before any network call, so repeated lookups within the TTL
        // skip all three fetches.
        val cacheKey = "map:$anilistId"
        (AnivexaCache.get(cacheKey) as JSONObject?)?.let { return it }

        // ARM (best-effort), then AniList info, then relations, one after another.
        val armRaw = AnivexaHttp.getText("$ARM?source=anilist&id=$anilistId")
        // A missing or unparseable reply leaves arm null, and every ARM-derived field below then
        // becomes null.
        val arm: JSONObject? = armRaw?.let { runCatching { JSONObject(it) }.getOrNull() }
        val info = runCatching { AnivexaMediaResolver.getMedia(anilistId) }.getOrNull()
        val relations = fetchAniListRelations(anilistId)

        // Resolver synonyms are taken as they come; relation synonyms are appended only when
        // non-blank and not already present, keeping first-seen order.
        val synonyms = ArrayList<String>()
        info?.synonyms?.let { synonyms.addAll(it) }
        relations?.optJSONArray("synonyms")?.let { arr ->
            for (i in 0 until arr.length()) {
                val s = arr.optString(i)
                if (s.isNotBlank() && s !in synonyms) synonyms.add(s)
            }
        }
        // Keyed by AniList id in insertion order, so the first edge that names an id fixes its
        // relation label and later duplicates are dropped.
        val franchise = LinkedHashMap<Int, JSONObject>()
        relations?.optJSONObject("relations")?.optJSONArray("edges")?.let { edges ->
            for (i in 0 until edges.length()) {
                val edge = edges.optJSONObject(i) ?: continue
                val node = edge.optJSONObject("node") ?: continue
                val nid = node.optInt("id", 0)
                if (nid > 0 && !franchise.containsKey(nid)) {
                    franchise[nid] = franchiseEntry(edge.optString("relationType"), node)
                }
                // A node without nested relations skips only the inner loop; its direct entry
                // above is already stored.
                val nestedEdges = node.optJSONObject("relations")?.optJSONArray("edges") ?: continue
                for (j in 0 until nestedEdges.length()) {
                    val nestedEdge = nestedEdges.optJSONObject(j) ?: continue
                    val nestedNode = nestedEdge.optJSONObject("node") ?: continue
                    val nestedId = nestedNode.optInt("id", 0)
                    // Relations of relations can lead back to the queried title; its own id is
                    // excluded so it is not listed in its own franchise.
                    if (nestedId != anilistId && nestedId > 0 && !franchise.containsKey(nestedId)) {
                        franchise[nestedId] = franchiseEntry(
                            nestedEdge.optString("relationType"),
                            nestedNode,
                        )
                    }
                }
            }
        }

        val tvdb = arm?.opt("thetvdb")
        // The anchor exists only when ARM returned a TheTVDB id, so franchiseId is null otherwise.
        val franchiseAnchor = tvdb?.let { "tvdb:$it" }
        val mappings = JSONObject().apply {
            put("id", anilistId)
            put("title", info?.titleEnglish ?: info?.titleRomaji)
            put("type", arm?.optString("media"))
            put("format", info?.format)
            put("episodes", info?.episodes)
            put("malId", arm?.opt("myanimelist"))
            put("aniId", anilistId)
            put("anidbId", arm?.opt("anidb"))
            put("animePlanetId", arm?.opt("anime-planet"))
            put("kitsuId", arm?.opt("kitsu"))
            put("animeCountdownId", arm?.opt("animecountdown"))
            put("anisearchId", arm?.opt("anisearch"))
            put("notifyMoeId", JSONObject.NULL)
            put("simklId", arm?.opt("simkl"))
            put("imdbId", arm?.opt("imdb"))
            put("themoviedbId", arm?.opt("themoviedb"))
            put("thetvdbId", tvdb)
            put("livechartId", arm?.opt("livechart"))
            put("annId", arm?.opt("animenewsnetwork"))
            put("animescheduleId", JSONObject.NULL)
            put("animethemesId", JSONObject.NULL)
            put("animefillerlistId", JSONObject.NULL)
            put("franchiseAnchor", franchiseAnchor)
            put(
                "franchiseId",
                franchiseAnchor?.let { hashFranchiseId(it) },
            )
            put("defaultTvdbSeason", arm?.opt("thetvdb-season")?.toString())
            put("tmdbSeason", arm?.opt("themoviedb-season")?.toString())
            put("episodeOffset", JSONObject.NULL)
            put("tmdbOffset", JSONObject.NULL)
            put("malIds", JSONObject.NULL)
            put("aniskip", JSONObject.NULL)
            put("animefillerlist", JSONObject.NULL)
            put("synonyms", JSONArray(synonyms))
            put("franchise", JSONArray(franchise.values.toList()))
        }
        // The id table is wrapped under a mappings key, and this wrapper is what gets cached.
        return JSONObject().apply { put("mappings", mappings) }.also {
            AnivexaCache.set(cacheKey, it, AnivexaCache.mapTtl())
        }
    }

    private fun franchiseEntry(relation: String, node: JSONObject): JSONObject {
        val t = node.optJSONObject("title")
        // Falls back to English when romaji is null or empty; if both are, title is null.
        val title = t?.takeUnless { it.isNull("romaji") }?.optString("romaji")?.takeIf { it.isNotEmpty() }
            ?: t?.takeUnless { it.isNull("english") }?.optString("english")?.takeIf { it.isNotEmpty() }
        return JSONObject().apply {
            put("relation", relation)
            put("anilistId", node.optInt("id"))
            put("title", title)
            put("type", node.optString("type"))
            put("format", node.optString("format"))
        }
    }

    /**
     * Computes h = h*31 + char code over the string with Int overflow wrapping, then reads the 32
     * bits as unsigned, giving 0 to 4294967295; for "ab": 0*31+97=97, then 97*31+98=3105.
     */
    private fun hashFranchiseId(str: String): Long {
        var h = 0
        for (c in str) {
            h = ((h shl 5) - h) + c.code
        }
        return h.toUInt().toLong()
    }

    /**
     * Posts the relations query with the id as a GraphQL variable and returns data.Media, or null
     * when there is no response or the body fails to parse.
     */
    private fun fetchAniListRelations(anilistId: Int): JSONObject? {
        val body = JSONObject().apply {
            put("query", Q_RELATIONS)
            put("variables", JSONObject().put("id", anilistId))
        }.toString()
        val raw = AnivexaHttp.postJson(ANILIST, body) ?: return null
        return runCatching {
            JSONObject(raw).optJSONObject("data")?.optJSONObject("Media")
        }.getOrNull()
    }
}
