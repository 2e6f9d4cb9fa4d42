/*
 * Renders a fixed-size poster tile that responds to focus and remote-control keys. Local focus
 * state drives an animated scale, the drawing order and an optional white border, and every focus
 * gain reports the item through onFocused. Supplying a direction callback both cancels the default
 * focus move for that direction and consumes that key-down, so the caller decides where focus
 * goes. Confirm keys are tracked as a down/up pair, so onClick fires only for a press that began
 * on this card.
 */
package tv.lumen.browse.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.LumenDimens

private val PosterShape = RoundedCornerShape(LumenDimens.posterRadius)
private val PopupPosterShape = RoundedCornerShape(1.dp)

/**
 * Single focusable poster. Focus triggers [onFocused].
 *
 * Two modes:
 *  - [focusedScale] == 1f (default) — no popup: rounded corners, no focus scale.
 *  - [focusedScale] > 1f — popup: focused card animates to [focusedScale] and switches to
 *    sharp 1 dp corners.
 */
@Composable
fun PosterCard(
    item: CatalogItem,
    onFocused: (CatalogItem) -> Unit,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    onLeftEdge: (() -> Unit)? = null,
    onMoveRight: (() -> Unit)? = null,
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null,
    focusEnabled: Boolean = true,
    focusedScale: Float = 1f,
    /** White border when focused. */
    whiteOutlineOnFocus: Boolean = true,
    width: Dp = LumenDimens.posterWidth,
    height: Dp = LumenDimens.posterHeight,
) {
    var focused by remember { mutableStateOf(false) }
    // Set by a confirm key-down on this card. It is cleared on key-up and on focus loss, so a
    // key-down that landed elsewhere does not fire a click when it is released here.
    var centerDown by remember { mutableStateOf(false) }
    // Only a scale strictly above 1f enables popup mode; for example 1.1f enables it, while 1f or
    // 0.9f leaves the card unscaled.
    val isPopupMode = focusedScale > 1f

    // Eases between 1f and focusedScale over 150 ms. Outside popup mode the target is always 1f,
    // so standard cards never grow.
    val animatedScale by animateFloatAsState(
        targetValue = if (focused && isPopupMode) focusedScale else 1f,
        animationSpec = tween(durationMillis = 150, easing = FastOutSlowInEasing),
        label = "posterScale",
    )

    // Popup mode uses sharp corners; standard mode uses rounded
    val shape = if (isPopupMode) PopupPosterShape else PosterShape

    // In popup mode the z-index follows the animated scale, so a card growing from 1.0 to 1.1
    // draws over its neighbours. In standard mode only the focused card is raised, to 1.
    val focusModifier =
        modifier
            .zIndex(if (isPopupMode) animatedScale else if (focused) 1f else 0f)
            .size(width, height)
            .graphicsLayer {
                scaleX = animatedScale
                scaleY = animatedScale
                // Clipping the scaled layer to the same shape keeps the image corners matched to
                // the outline and the background.
                clip = true
                this.shape = shape
            }
            .background(LumenColors.skeleton, shape)
            .focusProperties {
                canFocus = focusEnabled
                // Cancel stops the built-in focus search for that direction, leaving the move
                // entirely to the callback. Without it, focus would move and the callback would
                // run as well.
                if (onLeftEdge != null) left = FocusRequester.Cancel
                if (onMoveRight != null) right = FocusRequester.Cancel
                if (onMoveUp != null) up = FocusRequester.Cancel
                if (onMoveDown != null) down = FocusRequester.Cancel
            }
            .onPreviewKeyEvent { keyEvent ->
                when (keyEvent.key) {
                    // Click fires on key up only if the key down was seen by this card
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // Both down and up are consumed, which keeps the confirm key from reaching
                        // later key handlers on this card, such as clickable's.
                        when (keyEvent.type) {
                            KeyEventType.KeyDown -> {
                                centerDown = true
                                true
                            }
                            KeyEventType.KeyUp -> {
                                val fire = centerDown
                                centerDown = false
                                // focusEnabled is checked again here, because the handler can
                                // still see keys while the card is disabled.
                                if (fire && focusEnabled) {
                                    onClick()
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    Key.DirectionLeft -> if (keyEvent.type == KeyEventType.KeyDown) {
                        // With a callback set, invoke() returns Unit, which is non-null, so the
                        // key is consumed. With no callback the expression is null, so the result
                        // is false and normal left navigation proceeds.
                        onLeftEdge?.invoke() != null
                    } else {
                        false
                    }
                    Key.DirectionRight -> if (keyEvent.type == KeyEventType.KeyDown) {
                        onMoveRight?.invoke() != null
                    } else {
                        false
                    }
                    Key.DirectionUp -> if (keyEvent.type == KeyEventType.KeyDown) {
                        onMoveUp?.invoke() != null
                    } else {
                        false
                    }
                    Key.DirectionDown -> if (keyEvent.type == KeyEventType.KeyDown) {
                        onMoveDown?.invoke() != null
                    } else {
                        false
                    }
                    else -> false
                }
            }
            .onFocusChanged {
                focused = it.isFocused
                if (!it.isFocused) centerDown = false
                // Runs on every focus gain, including when focus returns to the same card.
                if (it.isFocused) onFocused(item)
            }
            .focusable(enabled = focusEnabled)

    // A null indication means pointer clicks still call onClick but draw no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = focusModifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = focusEnabled,
            onClick = onClick,
        ),
    ) {
        // FillBounds stretches the image to exactly the card size. The skeleton colour matches the
        // background underneath.
        CatalogPosterImage(
            item = item,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
            fallback = LumenColors.skeleton,
            contentDescription = item.title,
            kind = ImageKind.Poster,
        )
        // The border is an overlay inside the scaled, clipped layer, so it grows with the card and
        // follows its current shape.
        if (whiteOutlineOnFocus && focused) {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .border(2.dp, Color.White, shape),
            )
        }
    }
}
