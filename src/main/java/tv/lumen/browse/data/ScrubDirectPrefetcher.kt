/*
 * Keeps a process-wide cache of preview tiles on disk, keyed by each cue's url, and reports
 * changes through a revision counter. warmAll orders the direct-frame cues by distance from a
 * priority index and downloads them in parallel through ensureOne, which reuses a file already on
 * disk before it fetches a signed url. Readers call cellFile for a tile and observe revision to
 * know when to read again. clear empties the url-to-path map and bumps the revision, but it leaves
 * the files in the cache directory, so a later warm registers them again without fetching.
 */
package tv.lumen.browse.data

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.lumen.browse.core.IPv4FirstDns

/**
 * Seek-preview path: fetches **signed** raw JPEG tiles into app cache so previews
 * can be read directly from disk.
 *
 * Prefetch runs in parallel, nearest tiles to the priority index first.
 */
object ScrubDirectPrefetcher {
    private const val TAG = "LumenScrubDirect"
    private const val MaxInFlight = 12
    private const val MinFreshBytes = 64L
    private const val DirName = "scrub_direct"

    /**
     * Maps cue url to an absolute file path and is written from many coroutines at once, so it
     * must stay a concurrent map.
     */
    private val files = ConcurrentHashMap<String, String>()
    private val http = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .dispatcher(Dispatcher().apply {
            // The per-host limit matches the semaphore's 12 permits, so permitted fetches do not
            // queue inside OkHttp.
            maxRequests = MaxInFlight + 8
            maxRequestsPerHost = MaxInFlight
        })
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(14, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    fun clear() {
        files.clear()
        // Bumping the revision lets observers drop tiles they read through cellFile.
        _revision.value++
    }

    fun cellFile(cue: ThumbnailStoryboard.Cue): File? {
        if (!cue.isDirectFrame) return null
        val path = files[cue.url] ?: return null
        val f = File(path)
        // Accepts any non-empty file, while ensureOne needs at least MinFreshBytes to reuse one.
        return f.takeIf { it.exists() && it.length() > 0L }
    }

    suspend fun warmAll(
        context: Context,
        cues: List<ThumbnailStoryboard.Cue>,
        priorityIndex: Int = 0,
    ): Int = withContext(Dispatchers.IO) {
        // Indices come from withIndex before filtering, so they are the cue's position in the full
        // list. With priorityIndex 5 the order is 5, 4, 6, 3, 7…, and the stable sort puts the
        // lower index first on a tie.
        val ordered = cues
            .withIndex()
            .filter { it.value.isDirectFrame && it.value.url.isNotBlank() }
            .sortedBy { kotlin.math.abs(it.index - priorityIndex) }
            .map { it.value }
        if (ordered.isEmpty()) return@withContext 0

        val dir = File(context.applicationContext.cacheDir, DirName).apply { mkdirs() }
        // Signing the first url once acts as a check: if it yields null, nothing is fetched and 0
        // is returned.
        val sample = ScrubThumbCdn.signedUrl(ordered.first().url)
        if (sample == null) {
            Log.w(TAG, "lease failed — cannot warm ${ordered.size} previews")
            return@withContext 0
        }
        val sem = Semaphore(MaxInFlight)
        val ok = AtomicInteger(0)
        val fail = AtomicInteger(0)
        val lastBump = AtomicInteger(0)
        val t0 = System.currentTimeMillis()
        coroutineScope {
            ordered.map { cue ->
                async(Dispatchers.IO) {
                    sem.withPermit {
                        if (ensureOne(dir, cue)) {
                            val n = ok.incrementAndGet()
                            val prev = lastBump.get()
                            // Bump the revision every 6 ready tiles and once all are ready.
                            if (n - prev >= 6 || n == ordered.size) {
                                // Only the coroutine whose compareAndSet succeeds bumps the
                                // revision. With prev 0, the sixth success sets lastBump to 6 and
                                // emits one bump; the others skip it.
                                if (lastBump.compareAndSet(prev, n)) _revision.value++
                            }
                        } else fail.incrementAndGet()
                    }
                }
            }.awaitAll()
        }
        val n = ok.get()
        // One more bump after every fetch has finished, so observers see the final state.
        if (n > 0) _revision.value++
        Log.i(TAG, "warmed $n/${ordered.size} fail=${fail.get()} in ${System.currentTimeMillis() - t0}ms")
        n
    }

    private fun ensureOne(dir: File, cue: ThumbnailStoryboard.Cue): Boolean {
        // Checks the map, then a file already on disk, and downloads only when both miss.
        files[cue.url]?.let { p ->
            val f = File(p)
            if (f.exists() && f.length() >= MinFreshBytes) return true
        }
        // The SHA-1 of the url gives a stable name that survives clear and restarts.
        val name = hash(cue.url) + ".jpg"
        val out = File(dir, name)
        if (out.exists() && out.length() >= MinFreshBytes) {
            files[cue.url] = out.absolutePath
            return true
        }
        val signed = ScrubThumbCdn.signedUrl(cue.url) ?: return false
        // Writes to a temporary file first, so a partial download never appears under the final
        // name.
        val tmp = File(dir, "$name.tmp")
        runCatching {
            http.newCall(
                Request.Builder()
                    .url(signed)
                    .header("Accept", "image/jpeg,image/*;q=0.8,*/*;q=0.5")
                    .header("Referer", "https://thumbs.preview.example/")
                    .get()
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "HTTP ${response.code} ${cue.url.substringAfterLast('/')}")
                    return false
                }
                val bytes = response.body?.bytes() ?: return false
                if (bytes.size < MinFreshBytes) return false
                tmp.outputStream().use { it.write(bytes) }
                // If the rename fails, any existing target is deleted and the rename is tried
                // again.
                if (!tmp.renameTo(out)) {
                    out.delete()
                    tmp.renameTo(out)
                }
                if (out.length() > 0) {
                    files[cue.url] = out.absolutePath
                    return true
                }
            }
        }.onFailure {
            Log.w(TAG, "fetch ${cue.url.substringAfterLast('/')}", it)
            tmp.delete()
            return false
        }
        return false
    }

    private fun hash(url: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(url.toByteArray(Charsets.UTF_8))
        // Gives 40 lowercase hex characters from the 20-byte digest.
        return d.joinToString("") { "%02x".format(it) }
    }
}
