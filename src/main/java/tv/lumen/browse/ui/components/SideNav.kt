/*
 * Draws a TV side navigation rail that widens from an icon column into a labelled drawer and dims
 * the screen behind it. SideNavOverlay owns one Animatable progress value, 0 when collapsed and 1
 * when expanded, which follows the expanded flag. It hands a reader of that value to ExpandingRail
 * and to each NavItem, so the rail width, the clip and the selection bar all read it during
 * drawing. On expanding, focus is requested on the item for the current destination, and the rail
 * collapses again if focus does not arrive. Back or D-pad Right collapses the rail through
 * onExpandedChange(false), and Enter or Center selects a destination.
 */
package tv.lumen.browse.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.lumen.browse.data.Destination
import tv.lumen.browse.ui.icons.LumenDrawables
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.LumenDimens
import tv.lumen.browse.ui.theme.outfitFamily

/**
 * Duration of the expand and collapse animation in milliseconds; the dim layer and the rail width
 * both read the same progress, so they move together.
 */
private const val RailAnimMs = 85

/**
 * List order is the top-to-bottom order of the upper items, with a 22.dp gap between neighbours.
 */
private val TopNavItems = listOf(
    NavSpec(Destination.Search, LumenDrawables.search),
    NavSpec(Destination.Home, LumenDrawables.home),
    NavSpec(Destination.Movies, LumenDrawables.movies),
    NavSpec(Destination.TvSeries, LumenDrawables.tvSeries),
    NavSpec(Destination.Genres, LumenDrawables.genres),
    NavSpec(Destination.MyList, LumenDrawables.myList),
)

/**
 * Kept out of TopNavItems because it is pinned to the bottom edge of the rail instead of stacked
 * with the others.
 */
private val MyBoardItem = NavSpec(Destination.MyBoard, LumenDrawables.myBoard)

/**
 * Dims the screen behind the side rail and widens the rail into a labelled
 * drawer while [expanded] is true.
 */
@Composable
fun SideNavOverlay(
    selected: Destination,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onDestinationSelected: (Destination) -> Unit,
    railFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // Starts at the value that matches the current flag, so the first composition shows the right
    // state without animating into it.
    val dimProgress = remember { Animatable(if (expanded) 1f else 0f) }
    // Keyed on expanded: a change cancels any running animation and animates on from the current
    // value, so reversing midway does not jump.
    LaunchedEffect(expanded) {
        dimProgress.animateTo(
            targetValue = if (expanded) 1f else 0f,
            animationSpec = tween(RailAnimMs, easing = LinearOutSlowInEasing),
        )
    }

    Box(modifier = modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // Read inside the draw lambda, so each animation frame only redraws this layer
                    // and does not recompose it; alpha peaks at 0.52 when a is 1, and is 0.26 when
                    // a is 0.5.
                    val a = dimProgress.value
                    // Skips the draw once the fade is effectively gone.
                    if (a > 0.001f) {
                        drawRect(Color.Black.copy(alpha = a * 0.52f))
                    }
                },
        )
        // Registered only while expanded, so Back reaches other handlers when the rail is
        // collapsed.
        if (expanded) {
            BackHandler { onExpandedChange(false) }
        }

        ExpandingRail(
            selected = selected,
            expanded = expanded,
            progressProvider = { dimProgress.value },
            railFocusRequester = railFocusRequester,
            onDestinationSelected = onDestinationSelected,
            onCloseRail = { onExpandedChange(false) },
            onRequestExpand = { onExpandedChange(true) },
        )
    }
}

@Composable
private fun ExpandingRail(
    selected: Destination,
    expanded: Boolean,
    progressProvider: () -> Float,
    railFocusRequester: FocusRequester,
    onDestinationSelected: (Destination) -> Unit,
    onCloseRail: () -> Unit,
    onRequestExpand: () -> Unit,
) {
    // True while any descendant of the drawer container holds focus; it is only updated while
    // expanded, because the focus listener is attached only then.
    var railHasFocus by remember { mutableStateOf(false) }

    LaunchedEffect(expanded) {
        if (expanded) {
            // The requester is attached only to the item whose destination equals selected, so
            // requestFocus can fail when no such item is attached; runCatching absorbs that
            // failure.
            runCatching { railFocusRequester.requestFocus() }
        }
    }

    // Collapse again if focus has not arrived in the rail shortly after expanding.
    LaunchedEffect(expanded, railHasFocus) {
        if (expanded && !railHasFocus) {
            // The effect restarts whenever railHasFocus changes, so focus arriving within 150 ms
            // cancels this wait; the same rule collapses the rail if focus later leaves it while
            // it is still expanded.
            delay(150)
            if (!railHasFocus) onCloseRail()
        }
    }

    // Used only when fully collapsed: opaque down to 64% of the height, then it drops to 86% alpha
    // by 70% and stays there.
    val gradient = remember {
        Brush.verticalGradient(
            0.0f to LumenColors.background,
            0.64f to LumenColors.background,
            0.70f to LumenColors.background.copy(alpha = 0.86f),
            1.0f to LumenColors.background.copy(alpha = 0.86f),
        )
    }

    val density = LocalDensity.current
    // Converted to pixels once per density, so the draw lambda does no dp conversion on each
    // frame.
    val railPx = remember(density) { with(density) { LumenDimens.railWidth.toPx() } }
    val drawerPx = remember(density) { with(density) { LumenDimens.drawerWidth.toPx() } }

    // Layout always reserves the full drawer width; only the clip decides how much of it is
    // visible.
    Box(
        modifier = Modifier
            .width(LumenDimens.drawerWidth)
            .fillMaxHeight()
            .drawWithContent {
                val t = progressProvider()
                // Linear width between rail and drawer; for example, with a 100 px rail, a 300 px
                // drawer and t = 0.25, w = 100 + 200 × 0.25 = 150 px.
                val w = railPx + (drawerPx - railPx) * t
                val h = size.height
                clipRect(0f, 0f, w, h, ClipOp.Intersect) {
                    // The solid rail colour shows while animating or expanded; the gradient shows
                    // only when fully collapsed.
                    if (t > 0.001f || expanded) {
                        drawRect(color = LumenColors.rail, size = Size(w, h))
                    } else {
                        drawRect(brush = gradient, size = Size(w, h))
                    }
                    // Content is drawn inside the clip, so labels are cut at the current width
                    // instead of spilling past the rail.
                    this@drawWithContent.drawContent()
                }
            },
    ) {
        Box(
            modifier = Modifier
                .width(LumenDimens.drawerWidth)
                .fillMaxHeight()
                .then(
                    if (expanded) {
                        // focusRestorer sends re-entering focus back to the child that last held
                        // it, and hasFocus is true while any child is focused.
                        Modifier
                            .focusRestorer()
                            .onFocusChanged { railHasFocus = it.hasFocus }
                    } else {
                        // While collapsed, the container itself is marked unfocusable; each
                        // NavItem also turns off its own focus through interactive.
                        Modifier.focusProperties { canFocus = false }
                    },
                ),
        ) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 8.dp)
                    .width(LumenDimens.railWidth)
                    .height(45.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This 9.dp matches the selection-bar column in NavItem, so the logo is centred
                // over the item icons.
                Spacer(modifier = Modifier.width(9.dp))
                Box(
                    modifier = Modifier
                        .width(LumenDimens.railWidth - 9.dp)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    LumenMark(size = 45.dp)
                }
            }

            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 115.dp)
                    .width(LumenDimens.drawerWidth),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TopNavItems.forEachIndexed { index, spec ->
                    if (index > 0) {
                        Spacer(modifier = Modifier.height(22.dp))
                    }
                    NavItem(
                        spec = spec,
                        selected = selected == spec.destination,
                        interactive = expanded,
                        progressProvider = progressProvider,
                        onClick = { onDestinationSelected(spec.destination) },
                        onCloseFromRight = onCloseRail,
                        onFocusedWhileCollapsed = onRequestExpand,
                        modifier = focusMod(expanded, selected, railFocusRequester, spec.destination),
                    )
                }
            }

            // Aligned to the bottom edge of the rail, independent of the upper column.
            val myBoardStart = Modifier
                .align(Alignment.BottomStart)
                .padding(bottom = 22.dp)
            NavItem(
                spec = MyBoardItem,
                selected = selected == Destination.MyBoard,
                interactive = expanded,
                progressProvider = progressProvider,
                onClick = { onDestinationSelected(Destination.MyBoard) },
                onCloseFromRight = onCloseRail,
                onFocusedWhileCollapsed = onRequestExpand,
                modifier = myBoardStart.then(
                    focusMod(expanded, selected, railFocusRequester, Destination.MyBoard),
                ),
            )
        }
    }
}

/**
 * Attaches the shared requester only to the selected destination and only while expanded, so the
 * focus request on expanding lands on the current page's item; when collapsed, no item carries it.
 */
private fun focusMod(
    expanded: Boolean,
    selected: Destination,
    requester: FocusRequester,
    destination: Destination,
): Modifier =
    if (expanded && destination == selected) {
        Modifier.focusRequester(requester)
    } else {
        Modifier
    }

@Composable
private fun NavItem(
    spec: NavSpec,
    selected: Boolean,
    interactive: Boolean,
    progressProvider: () -> Float,
    onClick: () -> Unit,
    onCloseFromRight: () -> Unit,
    onFocusedWhileCollapsed: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Drives both the lime tint and the focus pill background.
    var focused by remember { mutableStateOf(false) }
    val tint = if (focused) LumenColors.lime else LumenColors.textPrimary
    val interactionSource = remember { MutableInteractionSource() }
    val contentDescriptionText = spec.destination.label

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(LumenDimens.navItemHeight)
            .onFocusChanged {
                focused = it.isFocused
                // Asks for expansion if this item gains focus while the rail is not interactive.
                if (it.isFocused && !interactive) onFocusedWhileCollapsed()
            }
            .focusProperties {
                canFocus = interactive
                // Left and Right never move focus out of the rail through the focus system; Right
                // is instead handled in the key handler below to collapse the rail.
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
            }
            .focusable(enabled = interactive)
            .onPreviewKeyEvent {
                // Only key-down is acted on; key-up and other event types pass through unconsumed.
                if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (it.key) {
                    Key.DirectionRight -> {
                        // Consuming Right collapses the rail instead of moving focus sideways.
                        onCloseFromRight()
                        true
                    }
                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                        // Selection fires on key-down here and the event is consumed.
                        onClick()
                        true
                    }
                    else -> false
                }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = interactive,
                onClick = onClick,
            )
            .background(if (focused) LumenColors.focusPill else Color.Transparent),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(9.dp)
                .fillMaxHeight()
                .drawBehind {
                    if (selected) {
                        // The bar is 3.dp wide collapsed and 8.5.dp fully expanded; at progress
                        // 0.5 it is 3 + 2.75 = 5.75.dp. It is drawn only for the selected item.
                        val w = (3.dp + 5.5f.dp * progressProvider()).toPx()
                        drawRect(color = LumenColors.lime, size = Size(w, size.height))
                    }
                },
        )

        Box(
            modifier = Modifier.width(LumenDimens.railWidth - 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(spec.iconRes),
                contentDescription = contentDescriptionText,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(tint),
            )
        }

        // Kept to one unwrapped line; any part beyond the current rail width is hidden by the
        // rail's clip.
        Text(
            text = contentDescriptionText,
            modifier = Modifier.padding(end = 22.dp),
            color = tint,
            fontSize = 16.sp,
            fontFamily = outfitFamily,
            softWrap = false,
            maxLines = 1,
        )
    }
}
