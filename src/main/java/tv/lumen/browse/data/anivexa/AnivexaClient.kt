/*
 * Turns a TMDB-style title, year, season and episode into playable anime HLS sources.
 * resolveAnilistId finds an AniList id in one of two ways: from ARM rows keyed by the TMDB id, or
 * from scored AniList GraphQL searches followed by a walk along the franchise chain to the
 * requested season, using maps from AnivexaEngine. With that id, each provider slot fetches a
 * watch payload through AnivexaEngine and parses it into streams and captions. The chosen stream
 * is wrapped as a ProviderHit carrying Referer and Origin headers, and expandQualityMenu or
 * toFailoverSource turn it into PlaybackSource entries. Four concurrent maps cache ids, maps,
 * watch payloads and audio tracks for the client's lifetime, and nothing in this class removes
 * entries from them.
 */
package tv.lumen.browse.data.anivexa

import android.util.Log
import com.anilab.tv.server.AniListGraphClient
import com.anilab.tv.server.LocalApiServer
import com.anilab.tv.server.ReAnimeProvider
import com.anilab.tv.server.StreamHeaders
import java.io.IOException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.core.IPv4FirstDns
import tv.lumen.browse.data.AnimeAudioTrack
import tv.lumen.browse.data.Caption
import tv.lumen.browse.data.ContentPrefs
import tv.lumen.browse.data.PlaybackSource
import tv.lumen.browse.data.anivexa.engine.AnivexaEngine
import tv.lumen.browse.data.cinemeta.cleanTitle

/**
 * Anivexa anime engine: resolves an AniList id for a TMDB title/season/episode, then provider
 * watch streams via [AnivexaEngine]. Player failover walks additional providers via
 * [toFailoverSource].
 */
class AnivexaClient(
    private val http: OkHttpClient =
        OkHttpClient.Builder()
            .dns(IPv4FirstDns())
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS)
            .callTimeout(22, TimeUnit.SECONDS)
            .followRedirects(true)
            .build(),
) {
    /** Ordered resolution slots; each tries its provider slug(s) in turn. */
    internal val providerSlots =
        listOf(
            ProviderSlot(listOf("kaa"), "KAA"),
            ProviderSlot(listOf("reanime"), "ReAnime"),
            ProviderSlot(listOf("senshi"), "Senshi"),
            ProviderSlot(listOf("anibd", "anidbapp"), "AniDB"),
            ProviderSlot(listOf("anineko"), "AniNeko"),
            ProviderSlot(listOf("anikoto"), "AniKoto"),
        )

    /**
     * Key is "lowercased trimmed title|year|season (at least 1)|episode|tmdbId or 0". Only
     * positive ids are stored, so a failed resolution is retried on the next call.
     */
    private val anilistCache = ConcurrentHashMap<String, Int>()
    /**
     * AniList id to the raw map JSON from AnivexaEngine.fetchMap. Responses carrying an "error"
     * key are not stored, so they are fetched again next time.
     */
    private val mapCache = ConcurrentHashMap<Int, JSONObject>()
    /**
     * Key is "provider|anilistId|episode|audio". modeCached rebuilds this exact format to test
     * presence, so both places must change together.
     */
    private val watchCache = ConcurrentHashMap<String, WatchPayload>()
    /**
     * Key is "anilistId|episode", matching the key built in seedAudioProbeCache.
     */
    private val audioProbeCache = ConcurrentHashMap<String, List<AnimeAudioTrack>>()

    /**
     * The whole orchestration runs on Dispatchers.IO because fetchText and postJson make blocking
     * OkHttp execute calls.
     */
    suspend fun playSources(
        title: String,
        year: String,
        season: Int,
        episode: Int,
        audio: String = "sub",
        tmdbId: Int? = null,
        /** Optional provider slug that is tried first. */
        preferredProvider: String? = null,
    ): AnivexaPlayback? = withContext(Dispatchers.IO) {
        // PlaySourcesBlock holds the full orchestration: local server first, then the provider
        // slots in order with failover backups. Nothing playable reads as null here.
        PlaySourcesBlock(this@AnivexaClient, episode, audio, title, year, season, tmdbId, preferredProvider)
            .play()
            .takeIf { it.sources.isNotEmpty() }
    }

    /** Default Sub/Dub track list; no per-episode probe is made. */
    suspend fun probeAudioTracks(
        title: String,
        year: String,
        season: Int,
        episode: Int,
        tmdbId: Int? = null,
    ): List<AnimeAudioTrack> = defaultAudioTracks()

    /** After an audio mode resolves, record it (and any already cached mode) as available. */
    internal fun seedAudioProbeCache(
        anilistId: Int,
        episode: Int,
        resolvedAudio: String,
    ) {
        // The map built below only ever receives true values, so the presence of a mode key
        // already means that mode is available.
        val cacheKey = "$anilistId|$episode"
        // Union of three sources: modes marked available by an earlier seed, the mode that just
        // resolved, and any mode with a watch-cache entry. Example: a dub seed followed by a sub
        // seed leaves both sub and dub true.
        val available = buildMap<String, Boolean> {
            audioProbeCache[cacheKey]?.forEach { if (it.available) put(it.audioMode, true) }
            put(resolvedAudio, true)
            // Any mode already present in the watch cache counts as available.
            for (mode in KNOWN_AUDIO_MODES) {
                if (modeCached(anilistId, episode, mode)) put(mode, true)
            }
        }
        // buildAudioTracks reads only the "dub" key and always marks sub available. Any other mode
        // in the map is dropped from the stored list.
        audioProbeCache[cacheKey] = buildAudioTracks(available)
    }

    /**
     * Scans every slug of every slot. The presence of the cache key is all that counts, whatever
     * streams the cached payload holds.
     */
    private fun modeCached(anilistId: Int, episode: Int, mode: String): Boolean {
        providerSlots.forEach { slot ->
            slot.slugs.forEach { slug ->
                if (watchCache.containsKey("$slug|$anilistId|$episode|$mode")) return true
            }
        }
        return false
    }

    private suspend fun probeAudioMode(
        anilistId: Int,
        episode: Int,
        mode: String,
    ): Boolean {
        for (slot in providerSlots) {
            for (slug in slot.slugs) {
                if (fetchWatchRaw(slug, anilistId, episode, mode) != null) return true
            }
        }
        return false
    }

    /**
     * Always returns exactly two tracks, sub first and then dub.
     */
    private fun buildAudioTracks(available: Map<String, Boolean>): List<AnimeAudioTrack> =
        listOf(
            audioTrackFor("sub", available = true),
            audioTrackFor("dub", available = available["dub"] == true),
        )

    /**
     * Same shape as buildAudioTracks, with dub fixed to unavailable.
     */
    private fun defaultAudioTracks(): List<AnimeAudioTrack> =
        listOf(
            audioTrackFor("sub", available = true),
            audioTrackFor("dub", available = false),
        )

    private fun audioTrackFor(mode: String, available: Boolean): AnimeAudioTrack {
        // The comparison is case-insensitive, so "DUB" also maps to English Dub. Any other mode
        // only gets its first character capitalised, so "raw" becomes "Raw".
        val label =
            when {
                mode.lowercase() == "dub" -> "English Dub"
                mode.lowercase() == "sub" -> "Japanese Sub"
                else -> mode.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() }
            }
        return AnimeAudioTrack(mode, mode, label, available, null)
    }

    /** Moves the slot containing [preferredSlug] to the front; other slots keep their order. */
    internal fun List<ProviderSlot>.ordered(preferredSlug: String?): List<ProviderSlot> {
        if (preferredSlug.isNullOrBlank()) return this
        val key = preferredSlug.lowercase()
        val match = firstOrNull { slot -> slot.slugs.any { it.equals(key, ignoreCase = true) } } ?: return this
        // Removal is by label rather than by instance, so every slot sharing the matched label is
        // dropped from the tail.
        return listOf(match) + filterNot { it.label == match.label }
    }

    /**
     * Deduplicates by URL. associateBy keeps the first position of a URL but the value of its last
     * occurrence, so a later stream's caption replaces an earlier one with the same URL.
     */
    private fun mergeCaptions(streams: List<AnivexaStream>): List<Caption> =
        streams.flatMap { it.subtitles }.associateBy { it.url }.values.toList()

    /** Sub captions from the first provider that has any, used as backups. */
    internal suspend fun probeCaptionsFromSub(
        anilistId: Int,
        episode: Int,
    ): List<Caption> {
        // Always asks for sub audio and goes through fetchWatchStreams, so payloads already in the
        // watch cache cost no request.
        for (slot in providerSlots) {
            for (slug in slot.slugs) {
                val payload = fetchWatchStreams(slug, anilistId, episode, "sub")
                // Payload-level subtitles are returned as parsed, without the Referer and Origin
                // headers that captionsForHit would add.
                if (payload.subtitles.isNotEmpty()) return payload.subtitles
                val stream = pickBestStream(payload.streams) ?: continue
                val caps = captionsForHit(payload, stream)
                if (caps.isNotEmpty()) return caps
            }
        }
        return emptyList()
    }

    /**
     * Same URL-keyed deduplication as mergeCaptions: the earliest list fixes the order, and the
     * latest duplicate supplies the value.
     */
    internal fun mergeCaptionLists(lists: List<List<Caption>>): List<Caption> =
        lists.flatten().associateBy { it.url }.values.toList()

    /** CDN head check for m3u8 masters. */
    internal suspend fun isPlayableHit(hit: ProviderHit): Boolean {
        val url = hit.stream.url
        // Non-m3u8 URLs are rejected outright, so a progressive stream never counts as playable
        // here.
        if (!url.contains(".m3u8", ignoreCase = true)) return false
        val head =
            withTimeoutOrNull(4000L) {
                // Two 4-second limits apply. The OkHttp call timeout bounds the blocking execute,
                // because coroutine cancellation does not interrupt it. A thrown exception or a
                // null body becomes a false result.
                runCatching { fetchText(url, hit.headers, 4000L) }.getOrNull()?.trim()?.take(32)
            } ?: return false
        // A real HLS playlist starts with the #EXTM3U tag, so an HTML error page or a JSON error
        // body fails this check.
        val ok = head.startsWith("#EXTM3U")
        if (!ok) {
            Log.w(TAG, "skip unplayable ${hit.label} anilist stream (${head.take(12)}…)")
        }
        return ok
    }

    private fun subtitleHeaders(referer: String): Map<String, String> {
        // A blank referer gives no headers at all.
        if (referer.isBlank()) return emptyMap()
        val headers = mutableMapOf("Referer" to referer)
        // A referer that URI cannot parse is swallowed, leaving only Referer. Origin is the scheme
        // and host joined by "://", with port, path and query dropped.
        runCatching {
            val uri = URI(referer)
            if (uri.scheme != null && uri.host != null) {
                headers["Origin"] = "${uri.scheme}://${uri.host}"
            }
        }
        return headers
    }

    private fun captionsForHit(
        payload: WatchPayload,
        stream: AnivexaStream,
    ): List<Caption> {
        // Prefers the stream's own referer over headersReferer, the reverse of streamHeaders.
        // Caption headers can therefore differ from the stream's playback headers.
        val subReferer =
            stream.referer.takeIf { it.isNotBlank() }
                ?: stream.headersReferer.orEmpty()
        val subtitleHeaders = subtitleHeaders(subReferer)
        // Payload captions come before the stream's own. A later duplicate URL replaces the
        // earlier value, and every caption gets the same header map.
        return (payload.subtitles + stream.subtitles)
            .associateBy { it.url }
            .values
            .map { cap -> cap.copy(headers = subtitleHeaders) }
    }

    internal fun selectPrimaryHit(
        hits: List<ProviderHit>,
        preferSubs: Boolean,
    ): ProviderHit? {
        if (hits.isEmpty()) return null
        if (preferSubs) {
            // Example: hits A (no Referer), B (Referer, no captions), C (Referer and captions).
            // With preferSubs this returns C. If C did not exist it would return B. Without
            // preferSubs it returns A.
            hits.firstOrNull { it.captions.isNotEmpty() && it.headers["Referer"].orEmpty().isNotBlank() }?.let { return it }
            hits.firstOrNull { it.headers["Referer"].orEmpty().isNotBlank() }?.let { return it }
        }
        return hits.first()
    }

    private suspend fun fetchWatchRaw(
        provider: String,
        anilistId: Int,
        episode: Int,
        audio: String,
    ): WatchRaw? {
        val root = AnivexaEngine.fetchWatch(provider, anilistId, audio, episode) ?: return null
        if (root.has("error") || root.has("name")) return null
        val payload = parseWatchRoot(root, audio)
        if (payload.streams.isEmpty()) return null
        return WatchRaw(root, payload)
    }

    internal suspend fun resolveProviderSlot(
        slot: ProviderSlot,
        anilistId: Int,
        episode: Int,
        audio: String,
    ): ProviderHit? {
        // Slugs are tried in order. A slug whose payload has no streams, which includes failed
        // fetches that return EMPTY, falls through to the next one.
        for (slug in slot.slugs) {
            val payload = fetchWatchStreams(slug, anilistId, episode, audio)
            // The first slug with any stream wins, even when that stream is not an m3u8.
            val stream = pickBestStream(payload.streams) ?: continue
            return ProviderHit(
                slug = slug,
                label = slot.label,
                stream = stream,
                headers = streamHeaders(stream),
                captions = captionsForHit(payload, stream),
                thumbnailsVtt = payload.thumbnailsVtt,
            )
        }
        return null
    }

    /** Resolves a stream through the local AniLab API server's ReAnime provider. */
    internal fun resolveViaAnilabServer(
        anilistId: Int,
        episode: Int,
        audio: String,
    ): ProviderHit? {
        // Any audio value other than "dub" in any case is sent as "sub".
        val type = if (audio.equals("dub", ignoreCase = true)) "dub" else "sub"
        val baseUrl = LocalApiServer.getBaseUrl().removeSuffix("/")
        val raw =
            runCatching {
                // Exceptions from resolveStream are swallowed and read as no result.
                ReAnimeProvider.resolveStream(anilistId, type, episode, baseUrl)
            }.getOrNull() ?: return null

        val envelope = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // A missing "success" field counts as false. The envelope's "error" text is only logged.
        if (!envelope.optBoolean("success", false)) {
            Log.w(
                TAG,
                "anilab resolveStream returned false for anilist=$anilistId ep=$episode: ${envelope.optString("error")}",
            )
            return null
        }
        // When there is no "data" object, the envelope itself is read for url, headers and
        // subtitles.
        val data = envelope.optJSONObject("data") ?: envelope
        val playbackUrl = data.optString("url").trim()
        if (playbackUrl.isBlank()) return null

        // Insertion order from the JSON is kept, and blank header values are dropped.
        val headers = linkedMapOf<String, String>()
        data.optJSONObject("headers")?.let { obj ->
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = obj.optString(k).trim()
                if (v.isNotBlank()) headers[k] = v
            }
        }
        val referer = headers["Referer"].orEmpty()
        // An Origin supplied by the server is left alone. Otherwise it is derived from Referer as
        // scheme plus host, as in subtitleHeaders.
        if (referer.isNotBlank() && !headers.containsKey("Origin")) {
            runCatching {
                val uri = URI(referer)
                if (uri.scheme != null && uri.host != null) {
                    headers["Origin"] = "${uri.scheme}://${uri.host}"
                }
            }
        }

        // Registration is skipped when no headers survived the filtering above.
        if (headers.isNotEmpty()) StreamHeaders.register(playbackUrl, headers)

        val subtitles = mutableListOf<Caption>()
        data.optJSONArray("subtitles")?.let { array ->
            for (i in 0 until array.length()) {
                val track = array.optJSONObject(i) ?: continue
                val url = track.optString("url").trim()
                if (url.isBlank()) continue
                // Language falls back from "lang" to "srclang" to "en". The id uses the index in
                // the original array, so skipped entries leave gaps in the numbering.
                val lang = track.optString("lang").ifBlank { track.optString("srclang") }.ifBlank { "en" }
                // These captions carry empty headers, unlike the ones captionsForHit builds.
                subtitles +=
                    Caption(
                        id = "anilab-$lang-$i",
                        language = lang,
                        label = track.optString("label").ifBlank { lang },
                        url = url,
                        headers = emptyMap(),
                    )
            }
        }

        val thumbs = data.optString("thumbnails_vtt").trim()
        val providerName = data.optString("provider").takeIf { it.isNotBlank() } ?: "ReAnime"
        // The type is forced to "hls" whatever the URL looks like. Priority 1000 and isDefault set
        // this stream ahead of parsed provider streams wherever those fields are compared.
        val stream =
            AnivexaStream(
                url = playbackUrl,
                type = "hls",
                referer = referer,
                headersReferer = referer.takeIf { it.isNotBlank() },
                server = providerName,
                priority = 1000,
                isDefault = true,
                subtitles = subtitles,
                thumbnailsVtt = thumbs,
            )
        // The slug is always "reanime" even when the server names another provider, so source ids
        // built from this hit use that slug.
        return ProviderHit(
            slug = "reanime",
            label = providerName,
            stream = stream,
            headers = headers,
            captions = subtitles,
            thumbnailsVtt = thumbs,
        )
    }

    /**
     * Build the quality-menu rungs for one resolved primary stream: a tappable "Auto" rung + each
     * adaptive variant. A non-HLS hit, or a master without parsable variants, yields a single
     * adaptive source.
     */
    internal suspend fun expandQualityMenu(
        hit: ProviderHit,
        anilistId: Int,
        episode: Int,
        audio: String,
    ): List<PlaybackSource> {
        // Every rung produced here reuses the master URL and differs only in height, the adaptive
        // flag and the id. The variant URLs parsed from the master are not carried into the
        // sources.
        val masterUrl = hit.stream.url
        if (!masterUrl.contains(".m3u8", ignoreCase = true)) {
            return listOf(singleSource(hit, anilistId, episode, audio, adaptive = true, height = 0))
        }
        val withSizes =
            withTimeoutOrNull(5_000L) {
                // A failed or non-2xx fetch ends the block with an empty list. A timeout yields
                // null, which orEmpty also turns into an empty list.
                val playlist = runCatching { fetchText(masterUrl, hit.headers, 5_000L) }.getOrNull() ?: return@withTimeoutOrNull emptyList()
                // distinctBy keeps the first variant listed for each height. Example: variants at
                // 720, 1080, 720 and 480 become 1080, 720 and 480.
                parseVariants(playlist, masterUrl).distinctBy { it.first }.sortedByDescending { it.first }
            }.orEmpty()
        if (withSizes.isEmpty()) {
            return listOf(singleSource(hit, anilistId, episode, audio, adaptive = true, height = 0))
        }
        // The Auto rung is labelled with the tallest height. In the example above that gives
        // Auto(1080), then 1080p, 720p and 480p.
        val apex = withSizes.maxOf { it.first }
        return buildList {
            add(singleSource(hit, anilistId, episode, audio, adaptive = true, height = apex))
            withSizes.forEach { (h, _) -> add(singleSource(hit, anilistId, episode, audio, adaptive = false, height = h)) }
        }
    }

    /**
     * Id format is slug-anilistId-audio-episode-suffix, where the suffix is "auto" or the height
     * plus "p". Example: "kaa-21-sub-5-720p".
     */
    private fun singleSource(
        hit: ProviderHit,
        anilistId: Int,
        episode: Int,
        audio: String,
        adaptive: Boolean,
        height: Int,
    ): PlaybackSource =
        PlaybackSource(
            hit.stream.url,
            "HLS",
            height,
            "",
            0,
            "${hit.slug}-$anilistId-$audio-$episode-${if (adaptive) "auto" else "${height}p"}",
            hit.headers,
            "anivexa",
            adaptive,
        )

    /**
     * Always adaptive with height 0. The "backup-" prefix keeps its id distinct from the
     * singleSource ids for the same hit, e.g. "backup-senshi-21-dub-3".
     */
    internal fun toFailoverSource(
        hit: ProviderHit,
        anilistId: Int,
        episode: Int,
        audio: String,
    ): PlaybackSource =
        PlaybackSource(
            hit.stream.url,
            "HLS",
            0,
            "",
            0,
            "backup-${hit.slug}-$anilistId-$audio-$episode",
            hit.headers,
            "anivexa",
            true,
        )

    internal suspend fun resolveAnilistId(
        title: String,
        year: String,
        season: Int,
        episode: Int,
        tmdbId: Int?,
    ): Int? {
        // Season 0 and negative seasons are treated as season 1 both in lookups and in the cache
        // key.
        val safeSeason = season.coerceAtLeast(1)
        val cacheKey = "${title.trim().lowercase()}|$year|$safeSeason|$episode|${tmdbId ?: 0}"
        // The episode is part of the key because the ARM split-cour pick depends on it. A missing
        // tmdbId is written as 0.
        anilistCache[cacheKey]?.let { return it }

        // An ARM hit is cached and returned as is, without the season-chain mapping applied to
        // search results.
        lookupAnilistByTmdbArm(tmdbId, safeSeason, episode)?.let { anilistId ->
            anilistCache[cacheKey] = anilistId
            return anilistId
        }

        // Text search first, then TMDB-mapped search results.
        val anilistId =
            searchAnilistId(title, year, tmdbId)
                ?: lookupAnilistByTmdb(tmdbId, safeSeason, title)
                ?: return null
        // Map the matched anime to its season entry.
        val mapped = fetchMap(anilistId)
        // The searched id is the fallback only when the map fetch fails. A map without a usable
        // root id makes pickAnilistForSeason return 0, and 0 is neither cached nor returned.
        val resolved = mapped?.let { pickAnilistForSeason(it.optJSONObject("mappings") ?: it, safeSeason) } ?: anilistId
        if (resolved > 0) anilistCache[cacheKey] = resolved
        return resolved.takeIf { it > 0 }
    }

    /**
     * tmdbSeason is null when the row lacks a positive "themoviedb-season".
     */
    internal data class ArmTmdbRow(val anilistId: Int, val tmdbSeason: Int?, val media: String)

    /** TMDB anime id → AniList ids via ARM (handles split cours). */
    private fun lookupAnilistByTmdbArm(tmdbId: Int?, season: Int, episode: Int): Int? {
        /**
         * This is a blocking call with no suspend point. A fetch failure, non-array JSON or no
         * usable rows all give null.
         */
        if (tmdbId == null || tmdbId <= 0) return null
        val url = "$ARM_TMDB?id=$tmdbId"
        val raw = runCatching { fetchText(url) }.getOrNull() ?: return null
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return null
        val rows =
            buildList {
                for (i in 0 until arr.length()) {
                    val row = arr.optJSONObject(i) ?: continue
                    val anilistId = row.optInt("anilist", 0)
                    if (anilistId <= 0) continue
                    add(
                        ArmTmdbRow(
                            anilistId = anilistId,
                            tmdbSeason = jsonPositiveIntOrNull(row, "themoviedb-season"),
                            media = row.optString("media"),
                        ),
                    )
                }
            }
        if (rows.isEmpty()) return null

        /**
         * Example for season 2: one row with tmdbSeason 2 is taken directly, and two such rows go
         * to pickSplitCour. With no season match, TV rows 10, 20, 30 give 20. For season 5 the
         * index is out of range, so the result falls back to 10.
         */
        val seasonMatches = rows.filter { it.tmdbSeason == season }
        val tvFallback = rows.filter { it.media.equals("TV", ignoreCase = true) }.sortedBy { it.anilistId }
        val pick =
            when {
                seasonMatches.size == 1 -> seasonMatches.first()
                seasonMatches.size > 1 -> pickSplitCour(seasonMatches, episode)
                tvFallback.isNotEmpty() -> tvFallback.getOrNull((season - 1).coerceAtLeast(0)) ?: tvFallback.first()
                // Season 1 only: a MOVIE row (or any row) is acceptable. Season 2+ without TMDB
                // season metadata does not resolve.
                season <= 1 -> rows.firstOrNull { it.media.equals("MOVIE", ignoreCase = true) } ?: rows.firstOrNull()
                else -> null
            } ?: return null
        Log.i(TAG, "anilist via ARM tmdb=$tmdbId S$season E$episode → ${pick.anilistId} (${pick.media} tmdbSeason=${pick.tmdbSeason})")
        return pick.anilistId
    }

    /**
     * Rows are ordered by AniList id and episodes are split into 12-episode buckets. Example with
     * rows 700 and 800: episode 5 maps to bucket 0 (700), episode 13 to bucket 1 (800), and
     * episode 30 to bucket 2, which is clamped to 1 (800).
     */
    private fun pickSplitCour(rows: List<ArmTmdbRow>, episode: Int): ArmTmdbRow {
        val sorted = rows.sortedBy { it.anilistId }
        if (episode <= 1 || sorted.size == 1) return sorted.first()
        val bucket = ((episode - 1) / 12).coerceIn(0, sorted.lastIndex)
        return sorted[bucket]
    }

    /**
     * A missing key or JSON null gives null. When optInt gives nothing positive, the value is
     * parsed once more as a string, and zero or negative results still give null.
     */
    private fun jsonPositiveIntOrNull(obj: JSONObject, key: String): Int? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val v = obj.optInt(key, 0)
        if (v > 0) return v
        return obj.optString(key).toIntOrNull()?.takeIf { it > 0 }
    }

    /**
     * Given the AniList id returned by search, return the id for the requested season: the first
     * entry in the TV adaptation chain whose `tmdbSeason` matches.
     */
    private suspend fun pickAnilistForSeason(
        mapped: JSONObject,
        season: Int,
    ): Int {
        // The root id comes from "id", falling back to "aniId". The caller may pass either the
        // whole map or its "mappings" object.
        val rootId = mapped.optInt("id", mapped.optInt("aniId", 0))
        if (rootId <= 0) return 0
        // The root is always first. Franchise entries with format TV and relation ADAPTATION
        // follow in ascending id order, and the linked set drops repeats such as the root itself.
        val chain = linkedSetOf(rootId)
        mapped.optJSONArray("franchise")?.let { franchise ->
            val tv = mutableListOf<Int>()
            for (i in 0 until franchise.length()) {
                val e = franchise.optJSONObject(i) ?: continue
                if (e.optString("format") != "TV" || e.optString("relation") != "ADAPTATION") continue
                val id = e.optInt("anilistId", 0)
                if (id > 0) tv += id
            }
            tv.sorted().forEach { chain.add(it) }
        }
        for (anilistId in chain) {
            val info =
                if (anilistId == rootId) {
                    mapped
                } else {
                    // Non-root entries each need a fetchMap call, which is cached. A failed fetch
                    // or a missing "mappings" object skips that entry.
                    fetchMap(anilistId)?.optJSONObject("mappings") ?: continue
                }
            val tmdbSeason = info.optString("tmdbSeason").toIntOrNull()
            if (tmdbSeason == season) return anilistId
        }
        // Last resort: ordinal position in the adaptation chain.
        return chain.toList().getOrNull(season - 1) ?: rootId
    }

    /** AniList search for the show's entry; season offset is resolved later from mappings. */
    private suspend fun searchAnilistId(
        title: String,
        year: String,
        tmdbId: Int?,
    ): Int? {
        // Up to four query variants are tried. Each result is scored by its best English or romaji
        // title score, plus 80 when its map's themoviedbId equals tmdbId. Each scored result costs
        // one fetchMap call.
        val queries = searchQueries(title)
        if (queries.isEmpty()) return null
        val targetYear = year.trim().toIntOrNull()
        var bestId = 0
        var bestScore = Int.MIN_VALUE
        for (query in queries.take(4)) {
            val results = queryAnilist(query) ?: continue
            for (index in 0 until results.length()) {
                val media = results.optJSONObject(index) ?: continue
                val id = media.optInt("id", 0).takeIf { it > 0 } ?: continue
                val titles = media.optJSONObject("title") ?: continue
                val seasonYear = media.optInt("seasonYear", 0)
                val titleScore =
                    listOf(
                        titles.optString("english"),
                        titles.optString("romaji"),
                    )
                        .filter { it.isNotBlank() }
                        .maxOfOrNull { candidate -> titleScore(query, targetYear, candidate, seasonYear) } ?: 0
                var score = titleScore
                if (tmdbId != null && tmdbId > 0) {
                    val mapped = fetchMap(id)
                    val mappedTmdb = mapped?.optJSONObject("mappings")?.optInt("themoviedbId", 0) ?: 0
                    if (mappedTmdb == tmdbId) score += 80
                }
                // Strictly greater, so ties keep the earlier result. Because bestScore starts at
                // the minimum int, the first result always becomes the provisional best, even with
                // a score of 0.
                if (score > bestScore) {
                    bestScore = score
                    bestId = id
                }
            }
            // Once a result reaches 80, such as an exact title at 100 or a TMDB match, the
            // remaining queries are skipped. A 60-point substring hit keeps the search going.
            if (bestScore >= 80) break
        }
        // Possible scores are multiples of 20, so the 16 threshold accepts any nonzero score,
        // including a year-only match worth 20.
        return bestId.takeIf { it > 0 && bestScore >= 16 }
    }

    /** Title variants for AniList search — full title first, then colon-base. */
    private fun searchQueries(title: String): List<String> {
        val cleaned = cleanTitle(title)
        if (cleaned.isBlank()) return emptyList()
        // Example: cleaned "Show Name: Arc Dub" yields "Show Name: Arc Dub", "Show Name" and "Show
        // Name: Arc", in that order.
        val queries = linkedSetOf(cleaned, cleaned.substringBefore(":").trim())
        val withoutQualifiers =
            cleaned.replace(
                Regex("""\s*[(\[]?(?:English|Japanese|Sub|Dub|Uncensored)[)\]]?\s*""", RegexOption.IGNORE_CASE),
                " ",
            ).replace(Regex("""\s+"""), " ").trim()
        if (withoutQualifiers.length > 3) queries += withoutQualifiers
        // Queries of three characters or fewer are dropped, so a short title such as "ABC"
        // produces no queries and searches return null.
        return queries.filter { it.length > 3 }.distinct()
    }

    private suspend fun lookupAnilistByTmdb(
        tmdbId: Int?,
        season: Int,
        title: String,
    ): Int? {
        // Searches only the first three query variants. Maps already fetched by searchAnilistId
        // come from mapCache when that earlier fetch succeeded.
        if (tmdbId == null || tmdbId <= 0) return null
        for (query in searchQueries(title).take(3)) {
            val results = queryAnilist(query) ?: continue
            for (index in 0 until results.length()) {
                val media = results.optJSONObject(index) ?: continue
                val id = media.optInt("id", 0).takeIf { it > 0 } ?: continue
                val mapped = fetchMap(id) ?: continue
                val mappings = mapped.optJSONObject("mappings")
                val mappedTmdb = mappings?.optInt("themoviedbId", 0) ?: 0
                if (mappedTmdb == tmdbId) {
                    // Only the first result whose map matches the TMDB id and gives a positive
                    // season pick is returned. A match that picks 0 lets the scan continue.
                    val picked = pickAnilistForSeason(mappings ?: mapped, season)
                    if (picked > 0) {
                        Log.i(TAG, "anilist via tmdb=$tmdbId season=$season → $picked (query='$query')")
                        return picked
                    }
                }
            }
        }
        return null
    }

    private suspend fun queryAnilist(search: String): JSONArray? {
        // The adult filter is embedded in the query text.
        val adultFilter = if (ContentPrefs.showAdultContent()) "" else ", isAdult: false"
        val gql =
            """
            query (${'$'}search: String) {
              Page(page: 1, perPage: 8) {
                media(search: ${'$'}search, type: ANIME$adultFilter, sort: SEARCH_MATCH) {
                  id
                  seasonYear
                  title { romaji english }
                }
              }
            }
            """.trimIndent()
        val variables = JSONObject().put("search", search)
        val direct =
            runCatching {
                AniListGraphClient.queryAniList(gql, variables)
                    ?.optJSONObject("Page")
                    ?.optJSONArray("media")
            }.getOrNull()
        // An empty result from the shared client also falls through to the direct POST, not only a
        // failure.
        if (direct != null && direct.length() > 0) return direct
        val body =
            JSONObject()
                .put("query", gql)
                .put("variables", variables)
                .toString()
        val raw = runCatching { postJson(ANILIST_GRAPHQL, body) }.getOrNull() ?: return null
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // Only the first error's message is checked. A non-blank message logs and returns null,
        // even if data is present.
        val errors = root.optJSONArray("errors")?.optJSONObject(0)?.optString("message").orEmpty()
        if (errors.isNotBlank()) {
            Log.w(TAG, "AniList search failed: $errors")
            return null
        }
        return root.optJSONObject("data")?.optJSONObject("Page")?.optJSONArray("media")
    }

    private fun titleScore(
        query: String,
        targetYear: Int?,
        candidate: String,
        candidateYear: Int,
    ): Int {
        // Example: query "Foo" against candidate "Foo: Bar" normalizes to "foo" and "foo bar",
        // which is containment worth 60. With the same season year it becomes 80.
        val normalizedQuery = normalizeForMatch(query)
        val normalizedCandidate = normalizeForMatch(candidate)
        // A title that normalizes to blank scores 0, which also skips the year bonus.
        if (normalizedQuery.isBlank() || normalizedCandidate.isBlank()) return 0
        var score =
            when {
                normalizedQuery == normalizedCandidate -> 100
                normalizedCandidate.contains(normalizedQuery) -> 60
                normalizedQuery.contains(normalizedCandidate) -> 60
                else -> 0
            }
        // The year bonus needs both years, and a candidate seasonYear of 0 never matches.
        if (targetYear != null && candidateYear > 0 && candidateYear == targetYear) score += 20
        return score
    }

    private suspend fun fetchMap(anilistId: Int): JSONObject? {
        mapCache[anilistId]?.let { return it }
        val root = AnivexaEngine.fetchMap(anilistId) ?: return null
        if (root.has("error")) return null
        mapCache[anilistId] = root
        return root
    }

    /**
     * Failures return the shared EMPTY without caching, so they are retried. A successful parse is
     * cached even when it holds no streams.
     */
    private suspend fun fetchWatchStreams(
        provider: String,
        anilistId: Int,
        episode: Int,
        audio: String,
    ): WatchPayload {
        val key = "$provider|$anilistId|$episode|$audio"
        watchCache[key]?.let { return it }
        val root = AnivexaEngine.fetchWatch(provider, anilistId, audio, episode) ?: return WatchPayload.EMPTY
        // A payload containing an "error" or "name" key is treated as a failed fetch.
        if (root.has("error") || root.has("name")) return WatchPayload.EMPTY
        val payload = parseWatchRoot(root, audio)
        watchCache[key] = payload
        return payload
    }

    private fun parseWatchRoot(root: JSONObject, audio: String): WatchPayload {
        val vtt =
            root.optString("thumbnails_vtt").trim().ifBlank {
                root.optString("storyboard").trim()
            }
        val subtitles = parseSubtitles(root.optJSONArray("subtitles"))
        // Lookup order is top-level "streams", then "sdub" or "ssub" by audio, then "sub", then
        // "dub". A dub request can therefore receive sub streams when only those exist.
        val streamsArray =
            root.optJSONArray("streams")
                ?: root.optJSONObject(if (audio.equals("dub", ignoreCase = true)) "sdub" else "ssub")
                    ?.optJSONArray("streams")
                ?: root.optJSONObject("sub")?.optJSONArray("streams")
                ?: root.optJSONObject("dub")?.optJSONArray("streams")
        val streams = parseStreams(streamsArray, subtitles)
        // Streams without their own captions already inherit the root subtitles, so the merged
        // list usually includes them. The root list is used directly only when no stream carries
        // any caption.
        return WatchPayload(
            streams = streams,
            subtitles = mergeCaptions(streams).ifEmpty { subtitles },
            thumbnailsVtt = vtt.ifBlank { streams.firstOrNull()?.thumbnailsVtt.orEmpty() },
        )
    }

    private fun parseSubtitles(array: JSONArray?): List<Caption> {
        if (array == null || array.length() == 0) return emptyList()
        // Keyed by URL, so a repeated URL keeps its first position but takes the later entry's
        // language and label.
        val found = linkedMapOf<String, Caption>()
        for (index in 0 until array.length()) {
            val entry = array.optJSONObject(index) ?: continue
            val url = entry.optString("url").trim()
            if (url.isBlank()) continue
            val lang =
                entry.optString("srclang").ifBlank { entry.optString("language") }.ifBlank { "en" }
            val label = entry.optString("label").ifBlank { lang.uppercase() }
            found[url] =
                Caption(
                    id = "anivexa-$lang-$index",
                    language = lang,
                    label = label,
                    url = url,
                )
        }
        return found.values.toList()
    }

    /**
     * Parses the non-embed entries of a watch `streams[]` array, sorted by priority. Streams
     * without their own captions get [extraSubs].
     */
    private fun parseStreams(array: JSONArray?, extraSubs: List<Caption>): List<AnivexaStream> {
        if (array == null || array.length() == 0) return emptyList()
        val out = ArrayList<AnivexaStream>(array.length())
        for (index in 0 until array.length()) {
            val entry = array.optJSONObject(index) ?: continue
            val url = entry.optString("url").trim()
            if (url.isBlank()) continue
            // A missing type counts as "hls". Only "embed" entries, in any case, are skipped.
            if (entry.optString("type", "hls").equals("embed", ignoreCase = true)) continue
            val headers = entry.optJSONObject("headers")
            val perStream = parseSubtitles(entry.optJSONArray("subtitles"))
            out +=
                AnivexaStream(
                    url = url,
                    type = entry.optString("type", "hls"),
                    referer = entry.optString("referer").trim().ifBlank { entry.optString("embed").trim() },
                    headersReferer = headers?.optString("Referer")?.trim()?.takeIf { it.isNotBlank() },
                    server = entry.optString("server").trim(),
                    priority = entry.optInt("priority", 0),
                    isDefault = entry.optBoolean("default") || entry.optBoolean("isActive"),
                    subtitles = perStream.ifEmpty { extraSubs },
                    thumbnailsVtt =
                        entry.optString("thumbnails_vtt").trim().ifBlank {
                            entry.optString("storyboard").trim()
                        },
                )
        }
        // sortedByDescending is stable, so streams with equal priority keep their array order.
        return out.sortedByDescending { it.priority }
    }

    private fun pickBestStream(streams: List<AnivexaStream>): AnivexaStream? {
        // The highest-priority m3u8 wins. Without one, the highest-priority stream of any type is
        // used, and an empty list gives null.
        return streams.firstOrNull { it.url.contains(".m3u8", ignoreCase = true) }
            ?: streams.firstOrNull()
    }

    /**
     * The explicit headers Referer takes precedence over the "referer" or "embed" field. With
     * neither present the map is empty, and Origin is never set without Referer.
     */
    private fun streamHeaders(stream: AnivexaStream): Map<String, String> {
        val referer =
            stream.headersReferer?.takeIf { it.isNotBlank() }
                ?: stream.referer.takeIf { it.isNotBlank() }
        return buildMap {
            if (!referer.isNullOrBlank()) {
                put("Referer", referer)
                runCatching {
                    val uri = URI(referer)
                    if (uri.scheme != null && uri.host != null) {
                        put("Origin", "${uri.scheme}://${uri.host}")
                    }
                }
            }
        }
    }

    /** (height, variantUrl) pairs from an HLS master. Empty when it isn't one. */
    private fun parseVariants(
        playlist: String,
        masterUrl: String,
    ): List<Pair<Int, String>> {
        val lines = playlist.lineSequence().map { it.trim() }.toList()
        val out = mutableListOf<Pair<Int, String>>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (line.startsWith("#EXT-X-STREAM-INF", ignoreCase = true)) {
                // Height is the number after the "x" in RESOLUTION. Example: "RESOLUTION=1280x720"
                // followed by "hd/index.m3u8" yields 720 and that line resolved against the
                // master.
                val height = VARIANT_HEIGHT_RE.find(line)?.groupValues?.getOrNull(1)?.toIntOrNull()
                val next = lines.getOrNull(i + 1).orEmpty()
                // A STREAM-INF without a resolution, or one followed by a blank or tag line, is
                // skipped. Its following line is then examined on the next pass.
                if (height != null && height > 0 && next.isNotBlank() && !next.startsWith("#")) {
                    out += height to absolutize(masterUrl, next)
                    // Skips the URI line that was just consumed so it is not read as a tag.
                    i += 2
                    continue
                }
            }
            i++
        }
        return out
    }

    private fun absolutize(
        masterUrl: String,
        maybeRelative: String,
    ): String {
        if (maybeRelative.startsWith("http://") || maybeRelative.startsWith("https://")) return maybeRelative
        // URI.resolve replaces the last path segment of the master, so "720.m3u8" lands beside the
        // master playlist. A URL that cannot be parsed is returned unchanged.
        return runCatching { URI(masterUrl).resolve(maybeRelative).toString() }
            .getOrDefault(maybeRelative)
    }

    private fun fetchText(
        url: String,
        extraHeaders: Map<String, String> = emptyMap(),
        timeoutMs: Long = 0L,
    ): String? {
        val request =
            Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "*/*")
                .apply {
                    // Extra headers are applied after the defaults, so a caller's User-Agent or
                    // Accept replaces them.
                    extraHeaders.forEach { (name, value) -> header(name, value) }
                }
                .get()
                .build()
        // The call blocks. Execute can throw IOException, and a non-2xx status or blank body
        // yields null. A positive timeoutMs bounds the whole call.
        return http.newCall(request).apply { if (timeoutMs > 0) timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS) }.execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (response.isSuccessful) raw.takeIf { it.isNotBlank() } else null
        }
    }

    /**
     * Callers wrap this in runCatching, so network errors surface there as null. Only the client's
     * default timeouts bound this call.
     */
    @Throws(IOException::class)
    private fun postJson(
        url: String,
        jsonBody: String,
    ): String? {
        val request =
            Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()
        return http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (response.isSuccessful) raw.takeIf { it.isNotBlank() } else null
        }
    }

    /**
     * Example: "Foo: Bar-Baz!" becomes "foo bar baz".
     */
    private fun normalizeForMatch(raw: String): String =
        raw.lowercase()
            .replace(Regex("""[^\w\s]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()

    /**
     * referer comes from the "referer" field, falling back to "embed". headersReferer comes from
     * the entry's headers object. The stream list arrives sorted by priority, highest first.
     */
    internal data class AnivexaStream(
        val url: String,
        val type: String,
        val referer: String,
        val headersReferer: String?,
        val server: String,
        val priority: Int,
        val isDefault: Boolean,
        val subtitles: List<Caption> = emptyList(),
        val thumbnailsVtt: String = "",
    )

    /**
     * The label serves as the slot's identity in ordered, and the slugs are tried in list order.
     */
    internal data class ProviderSlot(val slugs: List<String>, val label: String)

    /**
     * headers is the map sent with the HLS check and the master fetch, and it is copied into every
     * PlaybackSource built from this hit.
     */
    internal data class ProviderHit(
        val slug: String,
        val label: String,
        val stream: AnivexaStream,
        val headers: Map<String, String>,
        val captions: List<Caption>,
        val thumbnailsVtt: String = "",
    )

    /** Raw watch payload + parsed stream/caption lists for one (provider, audio) GET. */
    private data class WatchRaw(
        val root: JSONObject,
        val payload: WatchPayload,
    )

    private data class WatchPayload(
        val streams: List<AnivexaStream>,
        val subtitles: List<Caption>,
        val thumbnailsVtt: String = "",
    ) {
        companion object {
            /**
             * The shared result for any failed watch fetch. It is never put in watchCache.
             */
            val EMPTY = WatchPayload(emptyList(), emptyList())
        }
    }

    private companion object {
        const val TAG = "LumenAnivexa"
        const val ANILIST_GRAPHQL = "https://graphql.anilist.co"
        const val ARM_TMDB = "https://arm.haglund.dev/api/v2/themoviedb"
        const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/150.0.0.0 Safari/537.36"
        /** Sub then dub. */
        val KNOWN_AUDIO_MODES = listOf("sub", "dub")
        /**
         * Captures the height from "RESOLUTION=WIDTHxHEIGHT" in any case. The width is matched but
         * not kept.
         */
        val VARIANT_HEIGHT_RE = Regex("""RESOLUTION=\d+x(\d+)""", RegexOption.IGNORE_CASE)
    }
}
