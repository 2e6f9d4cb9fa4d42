/*
 * Renders the browse screen's hero header: a cross-fading backdrop under gradient scrims, a title,
 * metadata, synopsis and optional watch-progress block, and a row of circular thumbnails.
 * rememberHeroBackdropUrl picks the backdrop URL from the item, then the repository cache, then a
 * resolve call, and HeroBackdropImage draws whatever it returns. HeroSection keeps the shown item
 * in its own state and swaps it only at the low point of an alpha fade, driven by one Animatable
 * shared by the backdrop and the text block. Thumbnails report focus, open and move-down actions
 * back through callbacks. HeroMetaRow hosts a View-based row filled by a binder, using a quality
 * badge it resolves itself.
 */
package tv.lumen.browse.ui.components

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import tv.lumen.browse.R
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.ui.browse.leanback.HeroMetaRowBinder
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.LumenDimens

/**
 * Duration of each half of the hero fade, so a swap between two items takes 2 × 300 = 600 ms in
 * all.
 */
private const val HeroFadeMs = 300
private const val HeroSettleMs = 400L

/** Backdrop URL for the hero header, falling back to the cached one until it is resolved. */
@Composable
fun rememberHeroBackdropUrl(item: CatalogItem): String {
    val context = LocalContext.current
    // Keyed on item.id so a new item starts from its own URL, or else the cached one, instead of
    // keeping the previous item's URL until the effect below runs.
    val backdropUrl = remember(item.id) {
        mutableStateOf(
            item.backdropUrl.ifBlank { CatalogRepository.cachedHeroBackdrop(item.id).orEmpty() },
        )
    }
    // Restarts when the id, backdrop URL, year or detailed flag changes, so an item that gains
    // details later gets another pass. The item's own URL wins first, then the cache, and a
    // resolve call only runs when both are blank.
    LaunchedEffect(item.id, item.backdropUrl, item.year, item.detailed) {
        if (item.backdropUrl.isNotBlank()) {
            backdropUrl.value = item.backdropUrl
            CatalogRepository.prefetchBackdrop(context.applicationContext, item.backdropUrl)
            // The shown URL is already set here, so this resolve's result is not used and any
            // exception it throws is swallowed.
            runCatching { CatalogRepository.resolveHeroBackdrop(item) }
            return@LaunchedEffect
        }
        val cached = CatalogRepository.cachedHeroBackdrop(item.id)
        if (!cached.isNullOrBlank()) {
            backdropUrl.value = cached
            CatalogRepository.prefetchBackdrop(context.applicationContext, cached)
            return@LaunchedEffect
        }
        // Clearing to an empty string makes HeroBackdropImage draw the plain background while
        // resolving, rather than leaving a stale backdrop visible. The failure record for this id
        // is cleared before the resolve attempt.
        backdropUrl.value = ""
        CatalogRepository.clearHeroBackdropFailure(item.id)
        // A null or blank result, or an exception, leaves the URL empty, so the background box
        // stays in place.
        val resolved = runCatching { CatalogRepository.resolveHeroBackdrop(item) }.getOrNull()
        if (!resolved.isNullOrBlank()) {
            backdropUrl.value = resolved
            CatalogRepository.prefetchBackdrop(context.applicationContext, resolved)
        }
    }
    // Reading the state here makes the caller recompose each time the effect updates the URL.
    return backdropUrl.value
}

/**
 * Draws the resolved backdrop full size with centre crop. When the URL is blank it draws a
 * background-coloured box instead, and onDisplayed is never passed on in that case.
 */
@Composable
fun HeroBackdropImage(
    item: CatalogItem,
    modifier: Modifier = Modifier,
    onDisplayed: (() -> Unit)? = null,
) {
    val url = rememberHeroBackdropUrl(item)
    if (url.isBlank()) {
        Box(modifier = modifier.fillMaxSize().background(LumenColors.background))
        return
    }
    RemoteImage(
        url = url,
        modifier = modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        alignment = Alignment.Center,
        fallback = LumenColors.background,
        contentDescription = item.title,
        kind = ImageKind.Backdrop,
        onDisplayed = onDisplayed,
    )
}

/**
 * Hero header for the focused item, with up to eight circle thumbnails below it. With the default
 * restoreHeroIndex of -1 no thumbnail index matches, so no thumbnail gets restoreFocusRequester.
 */
@Composable
fun HeroSection(
    item: CatalogItem,
    thumbs: List<CatalogItem>,
    heroInteractive: Boolean,
    showCircles: Boolean = true,
    onThumbFocused: (Int, CatalogItem) -> Unit,
    onMoveToShelf: () -> Unit,
    onOpenItem: (CatalogItem) -> Unit = {},
    onOpenSidebar: () -> Unit = {},
    restoreFocusRequester: FocusRequester? = null,
    restoreHeroIndex: Int = -1,
    watchLabel: String? = null,
    modifier: Modifier = Modifier,
) {
    // displayedItem lags behind item during a fade, while latestItem always holds the newest
    // parameter, so the swap after fading out uses the item current at that moment.
    val displayedItem = remember { mutableStateOf(item) }
    val latestItem = rememberUpdatedState(item)
    val heroAlpha = remember { Animatable(1f) }
    LaunchedEffect(item) {
        // Same id means only the details changed, so the content is swapped in place without
        // fading out, and any partial fade is brought back to full alpha.
        if (displayedItem.value.id == item.id) {
            displayedItem.value = item
            heroAlpha.animateTo(1f, animationSpec = tween(HeroFadeMs, easing = FastOutSlowInEasing))
            return@LaunchedEffect
        }
        // Different id: fade out from the current alpha, swap, then fade in. If a newer item
        // arrives mid-fade, the effect restarts: with A shown and B arriving, 150 ms into the
        // fade-out C arrives, the fade continues from its partial alpha down to 0, and then C is
        // shown directly.
        heroAlpha.animateTo(0f, animationSpec = tween(HeroFadeMs, easing = FastOutSlowInEasing))
        displayedItem.value = latestItem.value
        heroAlpha.animateTo(1f, animationSpec = tween(HeroFadeMs, easing = FastOutSlowInEasing))
    }

    val background = LumenColors.background
    // Opaque at the left edge, 94% at 14% of the width, 60% at 34%, 13% at 62%, and clear from 85%
    // on, keeping the text column readable over bright backdrops. All three brushes are rebuilt
    // only when the background colour changes.
    val leftScrim = remember(background) {
        Brush.horizontalGradient(
            0f to background,
            0.14f to background.copy(alpha = 0.94f),
            0.34f to background.copy(alpha = 0.60f),
            0.62f to background.copy(alpha = 0.13f),
            0.85f to Color.Transparent,
        )
    }
    val topFade = remember(background) {
        Brush.verticalGradient(
            0f to background.copy(alpha = 0.33f),
            0.18f to Color.Transparent,
        )
    }
    // Clear over the top 68% of the height, then ramping to fully opaque by 79% and staying opaque
    // to the bottom, so the backdrop blends into the screen's background below.
    val bottomFade = remember(background) {
        Brush.verticalGradient(
            0f to Color.Transparent,
            0.68f to Color.Transparent,
            0.73f to background.copy(alpha = 0.50f),
            0.79f to background,
            1f to background,
        )
    }

    // Layers are drawn in order: backdrop, three scrims, then the text column raised to zIndex 10
    // so it stays above them.
    Box(modifier = modifier.fillMaxSize()) {
        HeroBackdropImage(
            item = displayedItem.value,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = heroAlpha.value },
        )

        Box(modifier = Modifier.fillMaxSize().background(leftScrim))
        Box(modifier = Modifier.fillMaxSize().background(topFade))
        Box(modifier = Modifier.fillMaxSize().background(bottomFade))

        Column(
            modifier = Modifier
                .zIndex(10f)
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(
                    start = LumenDimens.rowTitleStart,
                    top = 118.dp,
                    end = 48.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only this inner block follows heroAlpha. The thumbnail row sits outside it, so the
            // circles do not fade when focus moves between thumbnails and changes the hero item.
            Column(
                modifier = Modifier.graphicsLayer { alpha = heroAlpha.value },
            ) {
                Text(
                    text = displayedItem.value.title.ifBlank { " " },
                    color = LumenColors.textPrimary,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .widthIn(max = 460.dp)
                        .padding(bottom = 2.dp),
                )

                Spacer(Modifier.height(LumenDimens.heroTitleToMeta))
                // Fixed height, so a meta row that binds more or fewer badges does not shift the
                // synopsis.
                Box(
                    modifier = Modifier.height(LumenDimens.heroMetaRowHeight),
                ) {
                    HeroMetaRow(
                        item = displayedItem.value,
                        watchLabel = watchLabel,
                    )
                }

                Spacer(Modifier.height(LumenDimens.heroMetaToSynopsis))
                // Looked up again when the shown id or watchLabel changes; watchLabel serves only
                // as a key here, so a new label brings a fresh progress lookup.
                val progress = remember(displayedItem.value.id, watchLabel) {
                    UserLibrary.progressFor(displayedItem.value.id)
                }
                // Fixed 350 dp by heroSynopsisHeight box, so short and long synopses, capped at
                // three lines, take the same space.
                Box(
                    modifier = Modifier
                        .width(350.dp)
                        .height(LumenDimens.heroSynopsisHeight),
                ) {
                    Text(
                        text = displayedItem.value.synopsis,
                        color = LumenColors.textPrimary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        fontFamily = FontFamily.SansSerif,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // The progress block appears only when progressFor returns a value for the shown
                // id.
                if (progress != null) {
                    Spacer(Modifier.height(26.dp))
                    // Produces "Watched:  " then the optional season-episode bracket, then the
                    // position in lime, then " / " and the duration in secondary colour. The
                    // bracket is skipped when null and the duration part when durationMs is 0 or
                    // less.
                    val continueLabel = buildAnnotatedString {
                        withStyle(SpanStyle(color = LumenColors.textPrimary, fontWeight = FontWeight.Bold)) {
                            append("Watched:  ")
                        }
                        progress.seasonEpisodeBracket?.let { bracket ->
                            withStyle(
                                SpanStyle(color = LumenColors.textPrimary, fontWeight = FontWeight.Bold),
                            ) {
                                append("$bracket  ")
                            }
                        }
                        withStyle(SpanStyle(color = LumenColors.lime, fontWeight = FontWeight.Bold)) {
                            append(progress.positionLabel)
                        }
                        if (progress.durationMs > 0L) {
                            withStyle(
                                SpanStyle(
                                    color = LumenColors.textSecondary,
                                    fontWeight = FontWeight.Bold,
                                ),
                            ) {
                                append(" / ${progress.durationLabel}")
                            }
                        }
                    }
                    Text(
                        text = continueLabel,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.SansSerif,
                        maxLines = 1,
                    )
                    // The bar needs a known duration, so items with durationMs of 0 or less show
                    // only the text line.
                    if (progress.durationMs > 0L) {
                        Spacer(Modifier.height(6.dp))
                        Box(
                            modifier = Modifier
                                .width(200.dp)
                                .height(3.dp)
                                .clip(RoundedCornerShape(1.5.dp))
                                .background(Color.White.copy(alpha = 0.2f)),
                        ) {
                            // The fraction is clamped to 0.02..1, so 0 still shows a 4 dp sliver
                            // of the 200 dp track, 0.5 fills 100 dp, and values above 1 fill the
                            // whole track.
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(progress.progressFraction.coerceIn(0.02f, 1f))
                                    .clip(RoundedCornerShape(1.5.dp))
                                    .background(LumenColors.lime),
                            )
                        }
                    }
                }
            }

            // Shown only when circles are enabled and there is at least one thumbnail, fading in
            // and out rather than popping.
            AnimatedVisibility(
                visible = showCircles && thumbs.isNotEmpty(),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Column {
                    Spacer(Modifier.height(LumenDimens.heroSynopsisToCircles))
                    Row(
                        modifier = Modifier.height(LumenDimens.heroCirclesRowHeight),
                        horizontalArrangement = Arrangement.spacedBy(LumenDimens.circleGap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // At most eight circles. The index passed to onThumbFocused is the
                        // position in thumbs, and only the first circle gets the sidebar handler
                        // for a left press.
                        thumbs.take(8).forEachIndexed { index, thumb ->
                            CircleThumb(
                                item = thumb,
                                interactive = heroInteractive,
                                onFocused = { onThumbFocused(index, it) },
                                onOpen = { onOpenItem(it) },
                                onMoveDown = onMoveToShelf,
                                onLeftEdge = if (index == 0) onOpenSidebar else null,
                                restoreFocusRequester = if (index == restoreHeroIndex) {
                                    restoreFocusRequester
                                } else {
                                    null
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the item's metadata row with a quality badge that starts as item.quality and is then
 * resolved. A failed resolve keeps the original value. A non-blank resolved value that differs is
 * also written back to the user library.
 */
@Composable
fun HeroMetaRow(item: CatalogItem, watchLabel: String? = null) {
    val qualityBadge = remember(item.id) { mutableStateOf(item.quality) }
    LaunchedEffect(item.id) {
        val resolved = runCatching { CatalogRepository.resolveQualityBadge(item) }
            .getOrElse { item.quality }
        qualityBadge.value = resolved
        if (resolved.isNotBlank() && resolved != item.quality) {
            UserLibrary.patchItemMetadata(item.copy(quality = resolved))
        }
    }
    val context = LocalContext.current
    // The copy is made only when the resolved badge differs, so the binder sees the resolved
    // quality without touching the caller's item.
    val displayItem = remember(item, qualityBadge.value) {
        if (qualityBadge.value != item.quality) item.copy(quality = qualityBadge.value) else item
    }
    // The factory builds a horizontal LinearLayout once, with its height from the
    // hero_meta_row_height resource; update rebinds it on each recomposition that reads a new
    // displayItem.
    AndroidView(
        factory = { ctx ->
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ctx.resources.getDimensionPixelSize(R.dimen.hero_meta_row_height),
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        update = { row ->
            HeroMetaRowBinder.bind(row, context, displayItem, true, false)
        },
    )
}

/**
 * Circular poster thumbnail. When not interactive it cannot take focus, clicks do nothing and key
 * events pass through untouched.
 */
@Composable
private fun CircleThumb(
    item: CatalogItem,
    interactive: Boolean,
    onFocused: (CatalogItem) -> Unit,
    onOpen: (CatalogItem) -> Unit = {},
    onMoveDown: () -> Unit,
    onLeftEdge: (() -> Unit)? = null,
    restoreFocusRequester: FocusRequester? = null,
) {
    val focused = remember { mutableStateOf(false) }
    val focusBorderColor = if (focused.value) Color.White else Color.Transparent
    Surface(
        onClick = {
            if (interactive) onOpen(item)
        },
        modifier = Modifier
            .size(LumenDimens.circleThumb)
            .focusProperties {
                // Default downward focus search is blocked, so the key handler below is the only
                // way down and it calls onMoveDown. Left is blocked only when there is a left-edge
                // handler, leaving that press to sidebarEdgeLeft.
                canFocus = interactive
                down = FocusRequester.Cancel
                if (onLeftEdge != null) left = FocusRequester.Cancel
            }
            .then(
                if (restoreFocusRequester != null) {
                    Modifier.focusRequester(restoreFocusRequester)
                } else {
                    Modifier
                },
            )
            .then(
                if (onLeftEdge != null) {
                    Modifier.sidebarEdgeLeft(onLeftEdge)
                } else {
                    Modifier
                },
            )
            .onPreviewKeyEvent { event ->
                if (!interactive) return@onPreviewKeyEvent false
                // Consumes only the key-down of DirectionDown; key-up events and other keys are
                // returned as unhandled.
                when {
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> {
                        onMoveDown()
                        true
                    }

                    else -> false
                }
            }
            .onFocusChanged {
                // Focus state drives the white border. onFocused fires only on gaining focus while
                // interactive.
                focused.value = it.isFocused
                if (it.isFocused && interactive) onFocused(item)
            },
        shape = ClickableSurfaceDefaults.shape(CircleShape, CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color(item.tone),
            focusedContainerColor = Color(item.tone),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
        glow = ClickableSurfaceDefaults.glow(
            glow = Glow.None,
            focusedGlow = Glow.None,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(1.5.dp, focusBorderColor),
                shape = CircleShape,
            ),
        ),
    ) {
        // The poster is clipped to a circle. When focused, this Box also draws a 1.5 dp border in
        // focusBorderColor, the same colour the Surface's focused border uses.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .then(
                    if (focused.value) {
                        Modifier.border(
                            width = 1.5.dp,
                            color = focusBorderColor,
                            shape = CircleShape,
                        )
                    } else {
                        Modifier
                    },
                ),
        ) {
            // The fallback uses the item's tone, matching the Surface container colour, so a
            // missing poster shows a plain circle of that colour.
            CatalogPosterImage(
                item = item,
                modifier = Modifier.fillMaxSize(),
                fallback = Color(item.tone),
                contentDescription = item.title,
                kind = ImageKind.Circle,
            )
        }
    }
}
