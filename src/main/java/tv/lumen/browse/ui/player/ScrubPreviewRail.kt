package tv.lumen.browse.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.lumen.browse.data.ScrubCellDecoder
import tv.lumen.browse.data.ThumbnailStoryboard

private const val VisibleCards = 5 // selected frame plus two on each side

private val CardGap = 12.dp
private val CardPad = 2.dp // width of the selection ring and the inset of the frame inside it
private val CardFill = Color(0xFF2B2D37) // fill under the image / empty slot

@Composable
fun ScrubPreviewRail(
    cues: List<ThumbnailStoryboard.Cue>,
    positionMs: Long,
    durationMs: Long = 0L,
    provider: String? = null,
    fallbackImageUrl: String,
    modifier: Modifier = Modifier,
) {
    // With no cues nothing is drawn and no focus or warming effect starts.
    if (cues.isEmpty()) return
    val context = LocalContext.current
    // True when at least one cue has a real thumbnail URL.
    val hasRealThumbnails = remember(cues) { cues.any { it.url.isNotBlank() } }
    val selected = remember(cues, positionMs, durationMs, provider) {
        cueIndexFor(cues, positionMs, durationMs, provider)
    }
    val cellsVersion by ScrubCellDecoder.revision.collectAsState()

    // Publish the selection to the decoder each time it moves, then warm the cells
    // around it after a short settle delay.
    LaunchedEffect(selected) { ScrubCellDecoder.setFocus(selected) }
    LaunchedEffect(cues, selected) {
        // The effect restarts whenever the selection changes, cancelling this delay, so fast
        // scrubbing only warms cells once the selection stays put for 48 ms.
        delay(48)
        val appContext = context.applicationContext
        val warmStart = (selected - PrefetchRadius).coerceAtLeast(0)
        // With selected 40 and 100 cues this warms indices 24 through 60: 16 before the selection,
        // and 20 after it (the card count plus the radius). Both ends are clamped to the list.
        val warmEnd = (selected + VisibleCards + PrefetchRadius).coerceAtMost(cues.size)
        // Keep the warming work off the main thread.
        val warmIndices = (warmStart until warmEnd).toList()
        withContext(Dispatchers.IO) {
            ScrubCellDecoder.warmIndices(appContext, cues, warmIndices)
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 48.dp),
    ) {
        // The cards share the width left after four gaps. At 960dp that is (960 - 48) / 5 =
        // 182.4dp wide and 102.6dp high.
        val cardW = (maxWidth - CardGap * (VisibleCards - 1)) / VisibleCards
        val cardH = cardW * 9f / 16f
        val window = remember(selected, cues.size) {
            visibleIndices(selected, cues.size, VisibleCards)
        }

        Row(
            modifier = Modifier.fillMaxWidth().height(cardH),
            horizontalArrangement = Arrangement.spacedBy(CardGap),
        ) {
            // With fewer cues than visible cards, pad both sides with empty slots so the
            // cards keep their width and the shown cues stay centered.
            val emptySlots = (VisibleCards - window.size).coerceAtLeast(0)
            // An odd count puts the extra empty slot on the trailing side. A window of 2 cues gets
            // 1 leading and 2 trailing slots.
            val leadingPlaceholders = emptySlots / 2
            val trailingPlaceholders = emptySlots - leadingPlaceholders
            repeat(leadingPlaceholders) {
                Box(Modifier.weight(1f).height(cardH).background(CardFill, RectangleShape))
            }
            for (cueIdx in window) {
                ScrubPreviewCard(
                    cue = cues[cueIdx],
                    selected = cueIdx == selected,
                    cellsVersion = cellsVersion,
                    fallbackImageUrl = fallbackImageUrl,
                    hasRealThumbnails = hasRealThumbnails,
                    modifier = Modifier.weight(1f).height(cardH),
                )
            }
            repeat(trailingPlaceholders) {
                Box(Modifier.weight(1f).height(cardH).background(CardFill, RectangleShape))
            }
        }
    }
}

@Composable
private fun ScrubPreviewCard(
    cue: ThumbnailStoryboard.Cue,
    selected: Boolean,
    cellsVersion: Int,
    fallbackImageUrl: String,
    hasRealThumbnails: Boolean,
    modifier: Modifier = Modifier,
) {
    val ringColor = if (selected) Color.White else Color.Transparent
    // Keying on cellsVersion makes a decoder revision bump query the cell again, so a newly
    // decoded cell replaces the skeleton.
    val bitmap = remember(cue, cellsVersion) { ScrubCellDecoder.cellBitmap(cue) }
    // A cropped cell that the decoder has not produced yet.
    val useDecodedFallback = hasRealThumbnails && cue.hasCrop && cue.url.isNotBlank() && bitmap == null
    // A direct frame is pending until Coil reports success or failure.
    var directFramePending by remember(cue) { mutableStateOf(hasRealThumbnails && cue.isDirectFrame) }
    var directFrameFailed by remember(cue) { mutableStateOf(false) }
    val showSkeleton = useDecodedFallback ||
        (cue.isDirectFrame && directFramePending)

    Box(
        modifier = modifier
            .background(CardFill, RectangleShape)
            .border(CardPad, ringColor, RectangleShape)
            .padding(CardPad),
    ) {
        when {
            // A decoded cell takes priority over loading the cue URL directly.
            bitmap != null -> Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            cue.isDirectFrame -> {
                val appContext = LocalContext.current
                // Size.ORIGINAL loads the frame at full size instead of sizing it to the card.
                val model = remember(cue.url) {
                    ImageRequest.Builder(appContext)
                        .data(cue.url)
                        .crossfade(false)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .networkCachePolicy(CachePolicy.ENABLED)
                        .size(Size.ORIGINAL)
                        .build()
                }
                AsyncImage(
                    model = model,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    onState = { state ->
                        when (state) {
                            is AsyncImagePainter.State.Success -> {
                                directFramePending = false
                            }
                            is AsyncImagePainter.State.Error -> {
                                directFramePending = false
                                directFrameFailed = true
                            }
                            is AsyncImagePainter.State.Loading,
                            is AsyncImagePainter.State.Empty -> Unit
                        }
                    },
                )
            }
        }
        // Skeleton overlay while the frame is still on its way.
        AnimatedVisibility(
            visible = showSkeleton,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(90)),
            exit = fadeOut(tween(90)),
        ) {
            Box(Modifier.fillMaxSize().background(CardFill))
        }
    }
}

/**
 * Returns the cues unchanged; the duration parameters are not used.
 */
fun alignCuesToDuration(
    cues: List<ThumbnailStoryboard.Cue>,
    playbackDurationMs: Long,
    sourceDurationMs: Long = 0L,
): List<ThumbnailStoryboard.Cue> = cues

/**
 * Generates placeholder cues with blank URLs at a fixed 15-second cadence, for items
 * without a storyboard.
 */
fun placeholderCues(durationMs: Long): List<ThumbnailStoryboard.Cue> {
    if (durationMs <= 0L) return emptyList()
    val intervalMs = 15_000L
    // This rounds up so a partial final interval still gets a cue. For 100_000 ms it makes 7 cues,
    // and the last spans 90_000 to 100_000.
    val count = ((durationMs + intervalMs - 1) / intervalMs).toInt().coerceAtLeast(1)
    return List(count) { index ->
        val start = index * intervalMs
        ThumbnailStoryboard.Cue(startMs = start, endMs = (start + intervalMs).coerceAtMost(durationMs), url = "")
    }
}

/**
 * Index of the cue to highlight for the current scrub position. Cue order/duration is never
 * changed. The playbackDurationMs and provider parameters are not used.
 */
fun cueIndexFor(
    cues: List<ThumbnailStoryboard.Cue>,
    positionMs: Long,
    playbackDurationMs: Long = 0L,
    provider: String? = null,
): Int {
    // Callers receive 0 for an empty list, which is not a valid index into it.
    if (cues.isEmpty()) return 0
    // A position matches a cue when it is at or after its start and before its end. A position
    // equal to endMs belongs to the next cue.
    val exact = cues.indexOfFirst { positionMs >= it.startMs && positionMs < it.endMs }
    if (exact >= 0) return exact
    // A position at or past the last start selects the last cue, even when it is beyond that cue's
    // end.
    if (positionMs >= (cues.lastOrNull()?.startMs ?: 0L)) return cues.size - 1
    // A position inside a gap between cues selects the cue before the gap. A position before the
    // first cue selects index 0.
    return cues.indexOfLast { positionMs >= it.startMs }.coerceAtLeast(0)
}

/** Returns the start of the adjacent cue, clamped to the list, for thumbnail-by-thumbnail
 * navigation. */
fun neighborCueStartMs(
    cues: List<ThumbnailStoryboard.Cue>,
    positionMs: Long,
    forward: Boolean,
    playbackDurationMs: Long = 0L,
    provider: String? = null,
): Long? {
    if (cues.isEmpty()) return null
    val current = cueIndexFor(cues, positionMs, playbackDurationMs, provider)
    // At either end of the list the target stays on the current cue, so its own start is returned.
    val target = if (forward) (current + 1).coerceAtMost(cues.lastIndex)
    else (current - 1).coerceAtLeast(0)
    return cues.getOrNull(target)?.startMs
}

/**
 * The cue indices the rail shows, in slot order, centered on the selection where the
 * list bounds allow it.
 */
private fun visibleIndices(selected: Int, size: Int, visible: Int): List<Int> {
    if (size <= 0) return emptyList()
    if (size <= visible) return List(size) { it }
    // The start is clamped so the window never runs off either end. With size 10, visible 5 and
    // selected 9, the start is 5, giving indices 5 to 9 with the selection in the last slot.
    val start = (selected - visible / 2).coerceIn(0, size - visible)
    return (start until start + visible).toList()
}

/**
 * Each step in the warm range is one cue, not one card width.
 */
private const val PrefetchRadius = 16 // cues warmed on each side of the visible window
