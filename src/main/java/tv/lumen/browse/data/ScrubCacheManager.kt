package tv.lumen.browse.data

import android.content.Context
import java.io.File

/** Drops the scrub thumbnails kept for the last playback: decoded cells, sheets and direct frames. */
object ScrubCacheManager {
    fun clear(context: Context) {
        ScrubCellDecoder.clear()
        ScrubDirectPrefetcher.clear()
        File(context.cacheDir, ScrubSheetCache.DirName).deleteRecursively()
        File(context.cacheDir, "scrub_direct").deleteRecursively()
    }
}
