// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves:
// Surface (plain and clickable) with SurfaceDefaults, ClickableSurfaceDefaults, Border and Glow, built on
// Compose foundation so it draws, takes focus and answers DPAD_CENTER/ENTER and taps.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * SurfaceBox never reads inset, so the stroke sits on the edge; the library draws the border
 * offset by this inset.
 */
class Border(val border: BorderStroke, val inset: Dp = 0.dp, val shape: Shape = RectangleShape) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent), 0.dp, RectangleShape)
    }
}

class Glow(val elevationColor: Color, val elevation: Dp) {
    companion object {
        val None = Glow(Color.Transparent, 0.dp)
    }
}

class SurfaceColors(val containerColor: Color, val contentColor: Color)

class ClickableSurfaceShape(val shape: Shape, val focusedShape: Shape, val pressedShape: Shape)
class ClickableSurfaceColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val pressedContainerColor: Color,
    val pressedContentColor: Color,
)
class ClickableSurfaceScale(val scale: Float, val focusedScale: Float, val pressedScale: Float)
class ClickableSurfaceBorder(val border: Border, val focusedBorder: Border, val pressedBorder: Border)
class ClickableSurfaceGlow(val glow: Glow, val focusedGlow: Glow, val pressedGlow: Glow)

object SurfaceDefaults {
    val shape: Shape = RectangleShape
    val border: Border = Border.None
    val glow: Glow = Glow.None

    @Composable
    @ReadOnlyComposable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
    ) = SurfaceColors(containerColor, contentColor)
}

object ClickableSurfaceDefaults {
    fun shape(
        shape: Shape = RoundedCornerShape8,
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
    ) = ClickableSurfaceShape(shape, focusedShape, pressedShape)

    @Composable
    @ReadOnlyComposable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.surface,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = ClickableSurfaceColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor,
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
        pressedScale: Float = scale,
    ) = ClickableSurfaceScale(scale, focusedScale, pressedScale)

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = border,
        pressedBorder: Border = focusedBorder,
    ) = ClickableSurfaceBorder(border, focusedBorder, pressedBorder)

    fun glow(
        glow: Glow = Glow.None,
        focusedGlow: Glow = glow,
        pressedGlow: Glow = glow,
    ) = ClickableSurfaceGlow(glow, focusedGlow, pressedGlow)
}

private val RoundedCornerShape8 = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)

/** A non-interactive surface: container colour, shape, border and glow, content colour for its children. */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = SurfaceDefaults.shape,
    colors: SurfaceColors = SurfaceDefaults.colors(),
    border: Border = SurfaceDefaults.border,
    glow: Glow = SurfaceDefaults.glow,
    content: @Composable BoxScope.() -> Unit,
) {
    // Unlike the library's Surface, this one takes no tonalElevation and always draws at scale 1.
    SurfaceBox(modifier, 1f, shape, colors.containerColor, colors.contentColor, border, glow, content)
}

/**
 * A focusable surface: DPAD_CENTER/ENTER (press on key down, click on key up) or a tap calls onClick;
 * shape, colours, scale, border and glow follow its focused and pressed states.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    glow: ClickableSurfaceGlow = ClickableSurfaceDefaults.glow(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // This clickable Surface has no enabled or onLongClick parameters, which the library's takes,
    // so it can never be disabled.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    val scope = rememberCoroutineScope()
    val press = remember { arrayOfNulls<PressInteraction.Press>(1) }
    val clickable = modifier
        .semantics {
            role = Role.Button
            onClick { onClick(); true }
        }
        .onKeyEvent { event ->
            if (event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter) {
                return@onKeyEvent false
            }
            when (event.type) {
                KeyEventType.KeyDown -> {
                    if (press[0] == null) {
                        val p = PressInteraction.Press(Offset.Zero)
                        press[0] = p
                        scope.launch { source.emit(p) }
                    }
                    true
                }
                KeyEventType.KeyUp -> {
                    val p = press[0]
                    press[0] = null
                    if (p != null) scope.launch { source.emit(PressInteraction.Release(p)) }
                    onClick()
                    true
                }
                else -> false
            }
        }
        .focusable(interactionSource = source)
        .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) }
    SurfaceBox(
        clickable,
        when { pressed -> scale.pressedScale; focused -> scale.focusedScale; else -> scale.scale },
        when { pressed -> shape.pressedShape; focused -> shape.focusedShape; else -> shape.shape },
        when { pressed -> colors.pressedContainerColor; focused -> colors.focusedContainerColor; else -> colors.containerColor },
        when { pressed -> colors.pressedContentColor; focused -> colors.focusedContentColor; else -> colors.contentColor },
        when { pressed -> border.pressedBorder; focused -> border.focusedBorder; else -> border.border },
        when { pressed -> glow.pressedGlow; focused -> glow.focusedGlow; else -> glow.glow },
        content,
    )
}

@Composable
private fun SurfaceBox(
    modifier: Modifier,
    scale: Float,
    shape: Shape,
    containerColor: Color,
    contentColor: Color,
    border: Border,
    glow: Glow,
    content: @Composable BoxScope.() -> Unit,
) {
    var m = modifier.graphicsLayer { scaleX = scale; scaleY = scale }
    if (glow.elevation > 0.dp) {
        m = m.shadow(glow.elevation, shape, ambientColor = glow.elevationColor, spotColor = glow.elevationColor)
    }
    m = m.background(containerColor, shape).clip(shape)
    if (border.border.width > 0.dp) {
        m = m.border(border.border.width, border.border.brush, border.shape)
    }
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        Box(m, propagateMinConstraints = true, content = content)
    }
}
