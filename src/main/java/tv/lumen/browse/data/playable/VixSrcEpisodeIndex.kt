package tv.lumen.browse.data.playable

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import tv.lumen.browse.data.vixsrc.VIXSRC_BASE
import tv.lumen.browse.data.vixsrc.cachedOrFetch

/**
 * The VixSrc episode list (`/api/list/episode`): the (season, episode) slots VixSrc can play, per
 * TMDB id. Null from [slotsFor] means the list is not loaded yet.
 */
object VixSrcEpisodeIndex {
    private const val TAG = "LumenVixEpisodes"

    private val lock = Mutex()

    @Volatile
    private var slots: Map<Int, Set<Pair<Int, Int>>>? = null

    /** The known slots of a show (empty when VixSrc lists none), or null before the list loads. */
    fun slotsFor(tmdbId: Int): Set<Pair<Int, Int>>? = slots?.let { it[tmdbId] ?: emptySet() }

    fun warm(scope: CoroutineScope, context: Context) {
        scope.launch(Dispatchers.IO) {
            runCatching { ensureReady(context) }.onFailure { Log.w(TAG, "warm failed", it) }
        }
    }

    /** Loads the list once; a failed load leaves the index unloaded so a later call retries. */
    suspend fun ensureReady(context: Context) = withContext(Dispatchers.IO) {
        lock.withLock {
            if (slots != null) return@withLock
            val text = cachedOrFetch(
                File(context.applicationContext.filesDir, "vixsrc_list_episode.json"),
                "$VIXSRC_BASE/api/list/episode?lang=en",
            ) ?: return@withLock
            val rows = JSONArray(text)
            val out = HashMap<Int, MutableSet<Pair<Int, Int>>>()
            for (i in 0 until rows.length()) {
                val o = rows.optJSONObject(i) ?: continue
                val tmdb = o.optInt("tmdb_id", 0)
                val s = o.optInt("s", 0)
                val e = o.optInt("e", 0)
                if (tmdb > 0 && s > 0 && e > 0) out.getOrPut(tmdb) { HashSet() }.add(s to e)
            }
            slots = out
            Log.i(TAG, "episode index shows=${out.size}")
        }
    }
}
