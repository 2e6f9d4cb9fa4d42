package tv.lumen.browse.data.vixsrc

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import tv.lumen.browse.core.IPv4FirstDns

/**
 * The VixSrc title lists (`/api/list/movie`, `/api/list/tv`): TMDB id → IMDb id for the titles
 * VixSrc carries. Loaded once per process, from a disk copy while it is fresh.
 */
object VixSrcCatalogIndex {
    private const val TAG = "LumenVixIndex"
    private const val FRESH_MS = 12 * 60 * 60 * 1000L

    private val imdbByTmdb = ConcurrentHashMap<Int, String>()
    private val started = AtomicBoolean(false)

    /** The IMDb id VixSrc lists for the title, or null when unknown or not loaded yet. */
    fun imdbFor(tmdbId: Int): String? = imdbByTmdb[tmdbId]

    /** Starts the one load of the lists on [scope]; later calls do nothing. */
    fun warm(scope: CoroutineScope, context: Context) {
        if (!started.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            for (kind in listOf("movie", "tv")) {
                val text = runCatching {
                    cachedOrFetch(File(context.filesDir, "vixsrc_list_$kind.json"), "$VIXSRC_BASE/api/list/$kind?lang=en")
                }.onFailure { Log.w(TAG, "list $kind failed", it) }.getOrNull() ?: continue
                runCatching { addAll(JSONArray(text)) }.onFailure { Log.w(TAG, "list $kind unreadable", it) }
            }
            Log.i(TAG, "imdb ids=${imdbByTmdb.size}")
        }
    }

    private fun addAll(rows: JSONArray) {
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            val tmdb = o.optInt("tmdb_id", 0)
            val imdb = o.optString("imdb_id").trim()
            if (tmdb > 0 && imdb.startsWith("tt")) imdbByTmdb[tmdb] = imdb
        }
    }
}

internal const val VIXSRC_BASE = "https://vixsrc.to"

private val listHttp = OkHttpClient.Builder()
    .dns(IPv4FirstDns())
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

/** The disk copy while it is younger than 12 hours, else the list fetched and saved; null on failure. */
internal fun cachedOrFetch(cache: File, url: String): String? {
    if (cache.exists() && System.currentTimeMillis() - cache.lastModified() < 12 * 60 * 60 * 1000L) {
        return cache.readText()
    }
    val body = runCatching {
        listHttp.newCall(Request.Builder().url(url).header("Accept", "application/json").build()).execute()
            .use { if (it.isSuccessful) it.body?.string() else null }
    }.getOrNull()
        ?.takeIf { it.isNotBlank() } ?: return if (cache.exists()) cache.readText() else null
    runCatching { cache.writeText(body) }
    return body
}
