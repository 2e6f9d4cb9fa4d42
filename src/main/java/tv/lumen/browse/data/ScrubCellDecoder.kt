package tv.lumen.browse.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.util.LruCache
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Scrub cells baked row by row.
 *
 * When any cue in a row `y` is needed, the **whole strip** for that row is decoded from the sheet
 * once (reusing an open region decoder while the sheet stays open) and every cell in it is cut into
 * the memory cache. Rows nearest the focus are baked first.
 *
 * Thumbnails are read via `memoryCache.get(cellKey(cue))`.
 */
object ScrubCellDecoder {
    private const val TAG = "LumenScrubCells"

    /**
     * Nominal column count, used only to estimate a per-column width when choosing a sample size.
     * Crops are always mapped from VTT pixel space onto the actual decoded bitmap.
     */
    private const val AssumedCols = 16

    /** Cells written per row bake before bumping the revision, so cells appear in waves. */
    private const val BakeBumpEvery = 8

    /** Max dimension [BitmapRegionDecoder] will open (anything larger we full-decode). */
    private const val DecodeSafeMax = 8192

    private const val DisplayCellW = 360

    /**
     * LruCache without sizeOf counts entries, so this holds up to 250 cells whatever their byte
     * size.
     */
    private val memoryCache = object : LruCache<String, Bitmap>(250) {}
    private val opens = HashMap<String, SheetOpen>()
    /**
     * openLock guards opens, because clear and invalidateSheet are not suspend functions and
     * cannot take decodeMutex.
     */
    private val openLock = Any()
    /** In-flight row bakes — avoid duplicate decode work for the same (url, rowY). */
    private val bakingRows = ConcurrentHashMap.newKeySet<String>()
    private val decodeMutex = Mutex()
    private val focusIndex = java.util.concurrent.atomic.AtomicInteger(0)

    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /** Records the current focus index; negative values are ignored. */
    fun setFocus(index: Int) {
        if (index >= 0) focusIndex.set(index)
    }

    /**
     * invalidateSheet matches on the "$url#" prefix, so the url must stay first in this key.
     */
    private fun cellKey(cue: ThumbnailStoryboard.Cue): String = "${cue.url}#${cue.x},${cue.y},${cue.w},${cue.h}"

    fun cellBitmap(cue: ThumbnailStoryboard.Cue): Bitmap? {
        if (!cue.hasCrop || cue.url.isBlank()) return null
        return memoryCache[cellKey(cue)]
    }

    fun clear() {
        synchronized(openLock) {
            opens.values.forEach { closeOpen(it) }
            opens.clear()
        }
        memoryCache.evictAll()
        bakingRows.clear()
        focusIndex.set(0)
        bump()
    }

    /**
     * Drops cached cells for [url], closes its open sheet and any whose file is gone, and bumps the
     * revision if cells were removed.
     */
    fun invalidateSheet(context: Context, url: String) {
        if (url.isBlank()) return
        var removed = 0
        // Iterates a snapshot so removals do not disturb the live cache.
        memoryCache.snapshot().keys.forEach { key ->
            if (key.startsWith("$url#")) {
                memoryCache.remove(key)
                removed++
            }
        }
        val path = ScrubSheetCache.fileIfReady(context, url)?.absolutePath
        synchronized(openLock) {
            path?.let { opens.remove(it)?.let { o -> closeOpen(o) } }
            // Also closes sheets whose cached file was deleted, whatever their url.
            opens.keys.filter { !File(it).exists() }.forEach { p ->
                opens.remove(p)?.let { closeOpen(it) }
            }
        }
        if (removed > 0) bump()
    }

    /**
     * Kick sheet downloads only (never decodes rows). Always returns 0.
     */
    suspend fun prepareForScrub(context: Context, cues: List<ThumbnailStoryboard.Cue>): Int {
        if (cues.isEmpty()) return 0
        val urls = cues.map { it.url }.filter { it.isNotBlank() }.distinct()
        if (urls.isEmpty()) return 0
        coroutineScope {
            urls.map { u -> async(Dispatchers.IO) { ScrubSheetCache.ensureFile(context, u) } }.awaitAll()
        }
        return 0
    }

    /**
     * Bake the rows of the cues at [indices]. Work is scheduled **nearest to the middle index first**
     * with `yield()` after each row. Returns the number of cells written.
     */
    suspend fun warmIndices(
        context: Context,
        cues: List<ThumbnailStoryboard.Cue>,
        indices: List<Int>,
    ): Int = withContext(Dispatchers.IO) {
        if (indices.isEmpty() || cues.isEmpty()) return@withContext 0
        // The middle index is the focus, e.g. indices [10..14] give 12.
        val focus = indices[indices.size / 2]
        focusIndex.set(focus)
        val ordered = indices.mapNotNull { i -> cues.getOrNull(i) }
            .filter { it.hasCrop && it.url.isNotBlank() }
            .distinctBy { "${it.url}#${it.y}" }
            .sortedBy { seed ->
                val i0 = cues.indexOf(seed).let { if (it >= 0) it else focus }
                abs(i0 - focus)
            }
        var warmed = 0
        for (seed in ordered) {
            ensureActive()
            val rowCues = cues.filter { it.url == seed.url && it.hasCrop && it.y == seed.y }
            if (rowCues.isNotEmpty() && rowCues.all { cellBitmap(it) != null }) continue
            val rowKey = "${seed.url}#${seed.y}"
            // A false result means another caller is already baking this row, so it is skipped
            // rather than decoded twice.
            if (!bakingRows.add(rowKey)) continue
            try {
                warmed += bakeRowForCue(context, cues, seed)
                // Yield between rows so other work can run.
                yield()
            } finally {
                bakingRows.remove(rowKey)
            }
        }
        warmed
    }

    /**
     * Decode the sheet strip for [seed]'s row once, then cut every needed cue in that row from RAM.
     */
    private suspend fun bakeRowForCue(
        context: Context,
        allCues: List<ThumbnailStoryboard.Cue>,
        seed: ThumbnailStoryboard.Cue,
    ): Int {
        if (!seed.hasCrop || seed.url.isBlank()) return 0
        val file = ScrubSheetCache.fileIfReady(context, seed.url)
            ?: ScrubSheetCache.ensureFile(context, seed.url)
            ?: return 0

        // Cues from the same sheet. VTT metadata only decides which cues belong to this row; crop
        // pixels are recomputed from the actual decoded bitmap in [writeCellFromRow].
        val rowCues = allCues.filter { it.url == seed.url && it.hasCrop }
        if (rowCues.isEmpty()) return 0
        val cellH = seed.h.coerceAtLeast(1)
        // VTT canvas extent, used to map cue coordinates onto the decoded bitmap.
        val vttW = rowCues.maxOf { it.x + it.w }.coerceAtLeast(1)
        val vttH = rowCues.maxOf { it.y + it.h }.coerceAtLeast(1)
        val rowY = seed.y
        val rowList = rowCues.filter { it.y == rowY }
        if (rowList.all { cellBitmap(it) != null }) return 0

        // Serialises all sheet opens and strip decodes across coroutines, so only one large decode
        // is in memory at a time.
        val rowBmp = decodeMutex.withLock {
            when (val open = openSheet(file.absolutePath)) {
                is SheetOpen.Region -> decodeRowRegion(open.decoder, rowY, cellH, vttW, vttH)
                is SheetOpen.Full -> decodeRowFull(open.bitmap, rowY, cellH, vttW, vttH)
                null -> null
            }
        } ?: return 0

        var written = 0
        try {
            for (cue in rowList) {
                if (cellBitmap(cue) != null) continue
                if (writeCellFromRow(rowBmp, cue, vttW)) {
                    written++
                    // Staggered repaint: a few thumbs per wave instead of one per row.
                    if (written % BakeBumpEvery == 0) bump()
                }
            }
        } finally {
            // The strip is recycled even on failure or cancellation; only the cut cells are kept.
            rowBmp.recycle()
        }
        if (written > 0) bump()
        return written
    }

    /** One strip of height [cellH] starting at [rowY], scaled from VTT space onto the sheet. */
    private fun decodeRowRegion(
        region: BitmapRegionDecoder,
        rowY: Int,
        cellH: Int,
        vttW: Int,
        vttH: Int,
    ): Bitmap? {
        if (region.isRecycled) return null
        // Maps VTT y onto sheet pixels. For example, sheet height 1800 and vttH 900 give sy 2, so
        // rowY 180 with cellH 90 becomes rows 360..540.
        val sy = region.height.toFloat() / vttH.toFloat()
        val top = Math.round(rowY * sy).coerceIn(0, region.height - 1)
        // Bottom is kept at least top + 1 so the decode rect is never empty.
        val bottom = Math.round((rowY + cellH) * sy).coerceIn(top + 1, region.height)
        val rect = Rect(0, top, region.width, bottom)
        // Full sheet width per row — RAM only. Downsample until a nominal column is at most ~450px;
        // [writeCellFromRow] caps cells at DisplayCellW.
        val perCol = (region.width / AssumedCols).coerceAtLeast(1)
        var rowSample = 1
        // For example, a region 11520px wide gives perCol 720, and 720/2 = 360 ≤ 450, so rowSample
        // becomes 2. Powers of two only, capped at 8.
        while (perCol / rowSample > 450 && rowSample < 8) rowSample *= 2
        val regOpts = BitmapFactory.Options().apply {
            // RGB_565 uses half the memory of ARGB_8888 and drops alpha.
            inPreferredConfig = Bitmap.Config.RGB_565
            inSampleSize = rowSample
        }
        return runCatching { region.decodeRegion(rect, regOpts) }.getOrNull()
    }

    private fun decodeRowFull(sheet: Bitmap, rowY: Int, cellH: Int, vttW: Int, vttH: Int): Bitmap? {
        if (sheet.isRecycled) return null
        val sy = sheet.height.toFloat() / vttH.toFloat()
        val top = Math.round(rowY * sy).coerceIn(0, sheet.height - 1)
        val bottom = Math.round((rowY + cellH) * sy).coerceIn(top + 1, sheet.height)
        val h = (bottom - top).coerceAtLeast(0)
        if (h <= 0) return null
        return runCatching { Bitmap.createBitmap(sheet, 0, top, sheet.width, h) }.getOrNull()
    }

    /** Cut one column inside a row bitmap; does not own/recycle [rowBmp]. */
    private fun writeCellFromRow(
        rowBmp: Bitmap,
        cue: ThumbnailStoryboard.Cue,
        vttW: Int,
    ): Boolean {
        val key = cellKey(cue)
        // A cell cached by a concurrent bake counts as written.
        if (memoryCache[key] != null) return true
        // Horizontal only: the row strip already spans the row's height on the sheet.
        // Using the same sx = width/vttW keeps columns aligned on variable-cellW sheets.
        val sx = rowBmp.width.toFloat() / vttW.toFloat()
        val left = Math.round(cue.x * sx).coerceIn(0, (rowBmp.width - 1).coerceAtLeast(0))
        val w = Math.round(cue.w * sx).coerceAtLeast(1).coerceAtMost(rowBmp.width - left)
        val h = rowBmp.height.coerceAtLeast(1)
        if (w <= 0 || left + w > rowBmp.width) return false
        return try {
            var cell = Bitmap.createBitmap(rowBmp, left, 0, w, h)
            // A full-width crop can return the strip itself, which is recycled after the row bake.
            if (cell === rowBmp) cell = rowBmp.copy(rowBmp.config ?: Bitmap.Config.RGB_565, false) ?: return false
            if (cell.width > DisplayCellW) {
                // Keeps aspect ratio. For example, a 720x404 cell becomes 360x202.
                val nh = ((cell.height * DisplayCellW).toFloat() / cell.width).roundToInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(cell, DisplayCellW, nh, true)
                // Only recycle the source when scaling produced a separate bitmap; recycling the
                // returned one would cache a dead bitmap.
                if (scaled != cell) cell.recycle()
                cell = scaled
            }
            memoryCache.put(key, cell)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun openSheet(path: String): SheetOpen? {
        synchronized(openLock) {
            opens[path]?.let { open ->
                val alive = when (open) {
                    is SheetOpen.Region -> !open.decoder.isRecycled
                    is SheetOpen.Full -> !open.bitmap.isRecycled
                }
                if (alive) return open
                opens.remove(path)
                closeOpen(open)
            }
        }
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        val fullW = opts.outWidth
        val fullH = opts.outHeight
        // When the header cannot be read, outWidth/outHeight are not positive and nothing is
        // opened.
        if (fullW <= 0 || fullH <= 0) return null

        // Only sheets within DecodeSafeMax on both sides use a region decoder.
        if (fullW <= DecodeSafeMax && fullH <= DecodeSafeMax) {
            val region = runCatching {
                BitmapRegionDecoder.newInstance(path, false)
            }.getOrNull()
            if (region != null) {
                // A tiny 8x8 decode confirms the region decoder works on this file before it is
                // cached; on failure the whole-sheet path below is used.
                val probeOk = runCatching {
                    val probe = Rect(0, 0, minOf(8, region.width), minOf(8, region.height))
                    val po = BitmapFactory.Options().apply {
                        inPreferredConfig = Bitmap.Config.RGB_565
                        inSampleSize = 1
                    }
                    region.decodeRegion(probe, po)?.recycle()
                }.isSuccess
                if (probeOk) {
                    val open = SheetOpen.Region(region, fullW, fullH)
                    synchronized(openLock) { opens[path] = open }
                    return open
                }
                runCatching { region.recycle() }
            }
        }

        // Oversized sheet or unusable region decoder: decode the whole sheet downsampled and cut
        // rows from this copy later.
        var sample = 1
        // Two passes: first keep the longest side at most DecodeSafeMax, then keep a nominal
        // column at most ~450px, with sample capped at 32. For example, a 20000px-wide sheet gets
        // sample 4 (20000/4 = 5000), and its perCol of 1250 gives 1250/4 = 312, so it stays at 4.
        while (maxOf(fullW, fullH) / sample > DecodeSafeMax && sample < 32) sample *= 2
        val perCol = (fullW / AssumedCols).coerceAtLeast(1)
        while (perCol / sample > 450 && sample < 32) sample *= 2
        val bitmap = runCatching {
            BitmapFactory.decodeFile(
                path,
                BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565
                    inSampleSize = sample
                },
            )
        }.getOrNull() ?: return null
        val open = SheetOpen.Full(bitmap, fullW, fullH)
        synchronized(openLock) { opens[path] = open }
        return open
    }

    private fun closeOpen(open: SheetOpen) {
        when (open) {
            is SheetOpen.Region -> runCatching { open.decoder.recycle() }
            is SheetOpen.Full -> runCatching { open.bitmap.recycle() }
        }
    }

    private fun bump() {
        // Every change emits a new value, so revision collectors redraw and read cells again.
        _revision.value = _revision.value + 1
    }

    private sealed class SheetOpen {
        abstract val fullW: Int
        abstract val fullH: Int
        class Region(val decoder: BitmapRegionDecoder, override val fullW: Int, override val fullH: Int) :
            SheetOpen()

        class Full(val bitmap: Bitmap, override val fullW: Int, override val fullH: Int) : SheetOpen()
    }

}
