package tv.lumen.browse.data

import android.util.Log
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import tv.lumen.browse.core.IPv4FirstDns

/**
 * Signs scrub-thumbnail URLs on our thumb CDN with a short-lived session
 * lease (`exp` + signature) minted from `/v1/session` with the user's bearer
 * token. Leases are cached in memory and re-minted once on a 401.
 *
 * All calls block on the network, so they must run off the main thread.
 */
internal object ScrubThumbCdn {

    /** Thumb CDN base URL. */
    const val BASE: String = "https://thumbs.cdn-main.example"

    private const val TAG = "LumenScrubCdn"

    /** Known thumb server path roots, in default try order. */
    private val THUMB_SERVERS = listOf("", "vidup", "vidspark")

    /** In-memory session lease. Single-item cache keyed by prefix: a new
     *  prefix simply evicts and re-mints. */
    private data class Lease(
        val prefix: String,
        val exp: Long,
        val sig: String,
        /** Re-mint threshold (ms since epoch), 120 s before the lease TTL
         *  runs out (at least 30 s after minting). */
        val refreshAtMs: Long,
    )

    private val lease = AtomicReference<Lease?>(null)
    private val lock = Any()

    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    // ─── public API ────────────────────────────────────────────────

    /** Thumb servers to try, with [provider] first when it is a known one. */
    fun serverCandidateOrder(provider: String?): List<String> {
        val key = provider?.trim()?.lowercase(Locale.ROOT) ?: ""
        return if (key in THUMB_SERVERS) {
            listOf(key) + THUMB_SERVERS.filter { it != key }
        } else {
            THUMB_SERVERS
        }
    }

    /** Canonical scrub-lease prefix string: `<tmdb_id>/<season>/<episode>`
     *  for an episode, or bare `<tmdb_id>` otherwise. */
    fun prefixFor(tmdbId: Int, isTv: Boolean, season: Int = 0, episode: Int = 0): String =
        if (isTv && season > 0 && episode > 0) "$tmdbId/$season/$episode" else "$tmdbId"

    /** Best-effort lease pre-warm for [prefix]. Cheap no-op when a valid
     *  lease is already cached. Returns true when a lease is in place.
     *  MUST be called off the main thread (network + `AuthStore` token
     *  fetch run inline). */
    fun warmLease(prefix: String): Boolean = ensureLease(prefix) != null

    /** True for our thumb CDN hosts (current and legacy). */
    fun isOurHost(url: String): Boolean {
        val lower = url.lowercase(Locale.ROOT)
        return lower.contains("thumbs.cdn-main.example") ||
            lower.contains("thumbs.cdn-legacy.example")
    }

    /**
     * Return a copy of [url] carrying `exp` and the signature from the
     * cached (or inline-minted) session lease for its prefix — or null when
     * the caller must keep the bare URL:
     *   - the URL isn't on our thumb CDN,
     *   - no lease prefix can be derived from its path, or
     *   - no bearer / an un-mintable lease.
     */
    fun signedUrl(url: String): String? {
        if (!isOurHost(url)) return null          // not our CDN → external URLs are never touched
        val prefix = prefixFromUrl(url) ?: return null
        val l = ensureLease(prefix) ?: return null
        return applyQuery(url, l.exp, l.sig)
    }

    /** Build `<BASE>/<prefix>/<file>` and sign it, or null when either part
     *  is empty or the URL can't be signed. */
    fun signedObject(prefix: String, file: String): String? {
        val p = prefix.trim().trim(*charArrayOf())
        val f = file.trim().trim(*charArrayOf())
        if (p.isEmpty() || f.isEmpty()) return null
        return signedUrl("$BASE/$p/$f")
    }

    /** Drop the cached lease so the next sign mints a fresh one. */
    fun clearLease() {
        lease.set(null)
    }

    // ─── lease mint ────────────────────────────────────────────────

    /** Cached lease when fresh; otherwise mint one. Double-checked under
     *  [lock] so concurrent sign calls don't stampede the mint endpoint. */
    private fun ensureLease(prefix: String): Lease? {
        val p = prefix.trim().trim(*charArrayOf())
        if (p.isEmpty()) return null
        val now = System.currentTimeMillis()
        lease.get()?.let { l ->
            if (l.prefix == p && now < l.refreshAtMs) return l
        }
        synchronized(lock) {
            lease.get()?.let { l ->
                if (l.prefix == p && now < l.refreshAtMs) return l
            }
            return mintLocked(p)
        }
    }

    private fun mintLocked(prefix: String, forceRefresh: Boolean = false): Lease? {
        val token = AuthStore.currentIdTokenBlocking(forceRefresh)
        if (token.isNullOrBlank()) {
            lease.set(null); return null
        }
        val parts = prefix.split(*charArrayOf())
        val body = JSONObject()
        return runCatching {
            body.apply {
                when {
                    parts.size >= 4 && parts[0] == "" -> {
                        put("type", "")
                        put("", parts[1].toInt())
                        put("season", parts[2].toInt())
                        put("episode", parts[3].toInt())
                    }
                    parts.size >= 2 && parts[0] == "" -> {
                        put("type", "movie")
                        put("", parts[1].toInt())
                    }
                    else -> return@runCatching null
                }
            }
            val req = Request.Builder()
                .url("$BASE/v1/session")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val retryAfter401: Boolean = http.newCall(req).execute().use { resp ->
                if (resp.code == 401 && !forceRefresh) {
                    return@use true
                }
                if (!resp.isSuccessful) {
                    Log.w(TAG, "session mint HTTP ${resp.code}")
                    return@use false
                }
                val j = JSONObject(resp.body?.string().orEmpty())
                val exp = j.optLong("exp", 0L)
                val sig = j.optString("").trim()
                val ttl = j.optInt("expires_in", 7200).coerceIn(60, 86400)
                if (exp <= 0L || sig.isBlank()) return@use false
                val refreshAt = System.currentTimeMillis() + (ttl - 120).coerceAtLeast(30) * 1000L
                val l = Lease(prefix, exp, sig, refreshAtMs = refreshAt)
                lease.set(l)
                Log.i(TAG, "lease ok prefix=$prefix ttl=$ttl" + "")
                return l
            }
            if (retryAfter401) return mintLocked(prefix, forceRefresh = true)
            null
        }.onFailure { Log.w(TAG, "session mint failed", it) }
            .getOrNull()
    }

    /** Derive the lease prefix from a thumb URL's path, skipping a leading
     *  known thumb-server segment. Null when the path has no known shape. */
    private fun prefixFromUrl(url: String): String? {
        val path = runCatching { URI(url).path }.getOrNull().orEmpty().trim(*charArrayOf())
        if (path.isBlank()) return null
        var segs = path.split(*charArrayOf())
        if (segs.firstOrNull()?.lowercase(Locale.ROOT) in THUMB_SERVERS) {
            segs = segs.drop(1)
        }
        return when {
            segs.size >= 4 && segs[0] == "" -> "${segs[1]}/${segs[2]}/${segs[3]}"
            segs.size >= 2 && segs[0] == "" -> segs[1]
            else -> null
        }
    }

    private fun applyQuery(url: String, exp: Long, sig: String): String {
        val u = URI(url)
        val rebuilt = buildString {
            append(u.scheme).append("://")
            append(u.host)
            if (u.port > 0) append(':').append(u.port)
            append(u.path)
        }
        return "$rebuilt?exp=$exp" + "" + sig
    }
}
