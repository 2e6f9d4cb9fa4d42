package tv.lumen.browse.data.vidspark

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlin.io.use
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import tv.lumen.browse.core.CrashLogger
import tv.lumen.browse.core.IPv4FirstDns
import tv.lumen.browse.data.Caption
import tv.lumen.browse.data.PlaybackSource
import tv.lumen.browse.data.StreamLanguageCheck
import tv.lumen.browse.data.normalizeStreamResolution
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Resolves movie and TV streams from the vidspark.to vidora player API.
 *
 * [playSources] queries the JSON API by TMDB id, keeps the `.m3u8` masters whose `source` server
 * name suits the expected language, resolves up to four of them in parallel and builds a quality
 * menu from the master with the tallest advertised rung. [captions] reads the subtitle `tracks` of
 * the same API response.
 */
class VidsparkClient(
  private val http: OkHttpClient =
    OkHttpClient.Builder()
      .dns(IPv4FirstDns())
      .connectTimeout(8, TimeUnit.SECONDS)
      .readTimeout(12, TimeUnit.SECONDS)
      .callTimeout(18, TimeUnit.SECONDS)
      .followRedirects(true)
      .build(),
) {

  suspend fun playSources(
    tmdbId: Int,
    season: Int,
    episode: Int,
    expectedLanguage: String = "en",
  ): List<PlaybackSource> = withContext(Dispatchers.IO) {
    if (tmdbId <= 0) return@withContext emptyList()
    // lastHttpErr is a ThreadLocal, so this clears only this thread's value; without the reset, a
    // detail left by an earlier call on the same thread could show up in this call's src_fail
    // events.
    lastHttpErr.set("")
    // Both season and episode must be positive for the TV path. Season 1 with episode 0 queries
    // the movie endpoint.
    val apiUrl =
      if (season > 0 && episode > 0) "$API_BASE/tv/$tmdbId/$season/$episode"
      else "$API_BASE/movie/$tmdbId"
    val pageReferer =
      if (season > 0 && episode > 0) "$BASE/tv/$tmdbId/$season/$episode"
      else "$BASE/movie/$tmdbId"

    // Null covers a non-2xx status, a request error, a blank body and a body that isn't JSON.
    val json = fetchJson(apiUrl, pageReferer)
    if (json == null) {
      CrashLogger.logEvent("src_fail", "vidspark($tmdbId): api ${lastHttpErr.get().orEmpty()}")
      return@withContext emptyList()
    }
    if (!json.optBoolean("result", false)) {
      Log.w(TAG, "api result=false tmdb=$tmdbId se=$season ep=$episode")
      CrashLogger.logEvent("src_fail", "vidspark($tmdbId): result=false")
      return@withContext emptyList()
    }
    val sources = json.optJSONArray("sources") ?: return@withContext emptyList()
    // Collect the HLS masters of every language-compatible server, in source order.
    val candidates =
      buildList {
        for (i in 0 until sources.length()) {
          val o = sources.optJSONObject(i) ?: continue
          val server = o.optString("source").trim()
          // A blank server name is not filtered out; only a named, incompatible server is skipped.
          if (
            server.isNotBlank() && !StreamLanguageCheck.isServerNameCompatible(server, expectedLanguage)
          )
            continue
          val hls = o.optString("url").trim()
          // Case-insensitive substring match, so ".m3u8" anywhere in the URL, including the query,
          // qualifies.
          if (hls.contains(".m3u8", ignoreCase = true)) add(hls)
        }
      }
    if (candidates.isEmpty()) {
      Log.w(TAG, "no HLS sources tmdb=$tmdbId")
      CrashLogger.logEvent("src_fail", "vidspark($tmdbId): no_hls_sources")
      return@withContext emptyList()
    }
    // Resolve the first four masters in parallel and keep the one whose ladder reaches the tallest
    // rung. If none resolves, no entry is emitted.
    var masterErr = ""
    val master =
      coroutineScope {
        // At most four masters are fetched, concurrently. fetchText catches request errors and
        // returns null, so one failed master drops out instead of cancelling the others. On equal
        // heights maxByOrNull keeps the earliest, so source order decides ties.
        candidates.take(4).map {
            async {
              lastHttpErr.set("")
              resolveMaster(it, expectedLanguage) to lastHttpErr.get().orEmpty()
            }
        }
          .awaitAll()
          .also { r -> masterErr = r.firstOrNull { it.second.isNotEmpty() }?.second.orEmpty() }
          .mapNotNull { it.first }
          .maxByOrNull { it.maxHeight }
      }
    if (master == null) {
      CrashLogger.logEvent("src_fail", "vidspark($tmdbId): no_variants $masterErr")
      return@withContext emptyList()
    }
    buildQualityMenu(master.masterUrl, master.variants, master.maxHeight, tmdbId, season, episode)
  }

  /** A resolved HLS master: its playlist URL, its advertised variants and their tallest height. */
  private data class ResolvedMaster(
    val masterUrl: String,
    val variants: List<Pair<Int, String>>,
    val maxHeight: Int,
  )

  /**
   * Fetches [candidate] (a vidspark `.m3u8` master), checks that it is an HLS playlist in a language
   * compatible with [expectedLanguage] and reads its `#EXT-X-STREAM-INF RESOLUTION=WxH` ladder.
   * Returns null when the playlist can't be used or advertises no usable variant.
   */
  private fun resolveMaster(candidate: String, expectedLanguage: String): ResolvedMaster? {
    val body = fetchText(candidate, "$BASE/") ?: return null
    if (!body.contains("#EXTM3U", ignoreCase = true)) return null
    if (!StreamLanguageCheck.isPlaylistLanguageCompatible(body, expectedLanguage)) return null
    val variants = parseVariants(body, candidate)
    // Tallest advertised rung; a master without variants is skipped.
    val maxHeight = variants.maxOfOrNull { it.first } ?: return null
    return ResolvedMaster(masterUrl = candidate, variants = variants, maxHeight = maxHeight)
  }

  /** Builds the quality menu for a resolved [masterUrl]: an Auto entry + one per advertised rung. */
  private fun buildQualityMenu(
    masterUrl: String,
    variants: List<Pair<Int, String>>,
    maxHeight: Int,
    tmdbId: Int,
    season: Int,
    episode: Int,
  ): List<PlaybackSource> {
    val headers = streamHeaders()
    // One entry per distinct height, tallest first; the master itself stands in when there are none.
    val rungs = variants.distinctBy { it.first }.sortedByDescending { it.first }
    val presented = rungs.ifEmpty { listOf(maxHeight to masterUrl) }
    val sources =
      buildList(presented.size + 1) {
        // Auto first: the master playlist, labelled with its tallest rung, so the player adapts.
        add(
          PlaybackSource(
            url = masterUrl,
            format = "HLS",
            height = maxHeight,
            codec = "",
            durationSeconds = 0,
            streamId = "vidspark-$tmdbId-$season-$episode-auto",
            headers = headers,
            provider = "vidspark",
            adaptive = true,
          )
        )
        // The heights are distinct after distinctBy, so each streamId such as
        // "vidspark-550-0-0-720p" is unique within the menu.
        for ((height, variantUrl) in presented) {
          add(
            PlaybackSource(
              url = variantUrl.ifBlank { masterUrl },
              format = "HLS",
              // Pinned to the published rung height so selecting one actually switches to that height.
              height = height,
              codec = "",
              durationSeconds = 0,
              streamId = "vidspark-$tmdbId-$season-$episode-${height}p",
              headers = headers,
              provider = "vidspark",
              adaptive = false,
            )
          )
        }
      }
    Log.i(
      TAG,
      "ok tmdb=$tmdbId se=$season ep=$episode max=${maxHeight}p rungs=${presented.map { it.first }}",
    )
    return sources
  }

  suspend fun captions(tmdbId: Int, season: Int, episode: Int): List<Caption> =
    withContext(Dispatchers.IO) {
      // A non-positive id returns no captions without sending any request.
      if (tmdbId <= 0) return@withContext emptyList()
      val apiUrl =
        if (season > 0 && episode > 0) "$API_BASE/tv/$tmdbId/$season/$episode"
        else "$API_BASE/movie/$tmdbId"
      val pageReferer =
        if (season > 0 && episode > 0) "$BASE/tv/$tmdbId/$season/$episode"
        else "$BASE/movie/$tmdbId"
      val json = fetchJson(apiUrl, pageReferer) ?: return@withContext emptyList()
      val sources = json.optJSONArray("sources") ?: return@withContext emptyList()
      val captions = LinkedHashMap<String, Caption>()
      for (i in 0 until sources.length()) {
        val o = sources.optJSONObject(i) ?: continue
        val subs = o.optJSONArray("tracks") ?: continue
        for (j in 0 until subs.length()) {
          val sub = subs.optJSONObject(j) ?: continue
          // "file" is preferred; "url" is used only when "file" is blank.
          val url = sub.optString("file").trim().ifBlank { sub.optString("url").trim() }
          if (url.isBlank()) continue
          val lang = sub.optString("label").trim().ifBlank { sub.optString("language").trim() }
          val langLabel = lang.ifBlank { "Unknown" }
          // Deduplicate by language code (e.g. "English" / "English - Hearing Impaired" → same lang)
          val langCode = langLabel.substringBefore(' ').lowercase()
          // The first track seen for a language code wins, and the LinkedHashMap keeps first-seen
          // order.
          if (captions.containsKey(langCode)) continue
          captions[langCode] =
            Caption(
              id = "vidspark-$tmdbId-$langCode",
              language = langCode,
              label = langLabel,
              url = url,
              headers = streamHeaders(),
            )
        }
      }
      captions.values.toList()
    }

  // ---- Network / parsing ---------------------------------------------------

  // Last non-2xx or request failure from [fetchText], reported in src_fail events.
  private val lastHttpErr = ThreadLocal<String>()

  private fun fetchJson(url: String, pageReferer: String): JSONObject? =
    fetchText(url, pageReferer, accept = "application/json", withPlayerKey = true)?.let {
      // A non-JSON body, such as an HTML error page, yields null instead of throwing.
      runCatching { JSONObject(it) }.getOrNull()
    }

  private fun fetchText(
    url: String,
    referer: String,
    accept: String = "application/vnd.apple.mpegurl, */*",
    withPlayerKey: Boolean = false,
  ): String? {
    val request =
      Request.Builder()
        .url(url)
        .header("User-Agent", USER_AGENT)
        .header("Accept", accept)
        .header("Referer", referer)
        .header("Origin", BASE)
        .get()
        .apply { if (withPlayerKey) header("x-player-key", PLAYER_KEY) }
        .build()
    return runCatching {
        http.newCall(request).execute().use { response ->
          val body = response.body?.string().orEmpty()
          if (!response.isSuccessful) {
            recordHttpErr(url, "HTTP ${response.code}")
            Log.w(TAG, "HTTP ${response.code} for $url")
            return@use null
          }
          body.ifBlank { null }
        }
      }
      .getOrElse {
        // Only the exception class name is recorded, e.g. "SocketTimeoutException".
        val err = it.javaClass.simpleName
        recordHttpErr(url, err)
        Log.w(TAG, "request error for $url: $it")
        null
      }
  }

  // Records the failure detail, tagged with the request host when it can be parsed.
  private fun recordHttpErr(url: String, detail: String) {
    val host = runCatching { java.net.URI(url).host.orEmpty() }.getOrDefault("")
    lastHttpErr.set(if (host.isBlank()) detail else "$detail@$host")
  }

  // Collects every `#EXT-X-STREAM-INF` variant with a height of 1..1080 and its absolute URL.
  private fun parseVariants(master: String, masterUrl: String): List<Pair<Int, String>> = buildList {
    // Trimming drops stray whitespace and a leftover carriage return before the startsWith checks.
    val lines = master.lineSequence().map(String::trim).toList()
    var i = 0
    while (i < lines.size) {
      val line = lines[i]
      if (line.startsWith("#EXT-X-STREAM-INF", ignoreCase = true)) {
        val m = VARIANT_RES_RE.find(line)
        val height = m?.groupValues?.getOrNull(2)?.toIntOrNull()
        val resolvedHeight = normalizeStreamResolution(m?.groupValues?.getOrNull(1)?.toIntOrNull(), height)
        // The variant URI must be the line right after the tag. When it is used, both lines are
        // consumed; otherwise the tag is skipped and the next line is scanned normally.
        val nextLine = lines.getOrNull(i + 1).orEmpty()
        // Rungs taller than 1080, or with no parsable height, are dropped. If every rung is
        // dropped, resolveMaster rejects the master.
        if (
          resolvedHeight != null && resolvedHeight in 1..1080 && nextLine.isNotBlank() &&
            !nextLine.startsWith("#")
        ) {
          add(resolvedHeight to absolutize(masterUrl, nextLine))
          i += 2
          continue
        }
      }
      i++
    }
  }

  private fun absolutize(masterUrl: String, maybeRelative: String): String =
    when {
      maybeRelative.startsWith("http://") || maybeRelative.startsWith("https://") -> maybeRelative
      else -> runCatching { URI(masterUrl).resolve(maybeRelative).toString() }.getOrDefault(maybeRelative)
    }

  /**
   * Headers the HLS/subtitle hosts expect (these are the [PlaybackSource.headers] ExoPlayer replays on
   * every media request): the vidspark Referer and Origin plus a permissive Accept.
   */
  private fun streamHeaders(): Map<String, String> =
    mapOf(
      "Referer" to "$BASE/",
      "Origin" to BASE,
      "Accept" to "*/*",
    )

  private companion object {
    // Desktop Chrome user agent sent on every API and playlist request.
    const val USER_AGENT =
      "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/150.0.0.0 Safari/537.36"
    // The vidspark.to site; the vidora JSON API below serves TMDB-keyed movie/tv sources and captions.
    const val BASE = "https://vidspark.to"
    const val API_BASE = "$BASE/api/vidora/v1"
    // Sent as the `x-player-key` header on API requests.
    const val PLAYER_KEY = "YOUR_PLAYER_KEY"
    const val TAG = "LumenVidspark"
    // Width and height of each variant's RESOLUTION=WxH; resolved by shared height policy.
    val VARIANT_RES_RE = Regex("""RESOLUTION=(\d+)x(\d+)""", RegexOption.IGNORE_CASE)
    // Height of each variant's RESOLUTION=WxH.
    val VARIANT_HEIGHT_RE = Regex("""RESOLUTION=\d+x(\d+)""", RegexOption.IGNORE_CASE)
  }
}
