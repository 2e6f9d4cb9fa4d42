/*
 * Paints a loading placeholder as a faint tint of the base color with a diagonal white highlight
 * band that sweeps left to right. The sweep restarts every 1100 ms. The animated progress is read
 * only inside the draw lambda, so each frame repeats only the drawing.
 */
package tv.lumen.browse.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Cheap sweeping shimmer for loading surfaces — Canvas-only, no layout invalidation. */
@Composable
fun Modifier.shimmer(
    base: Color = Color.White.copy(alpha = 0.14f),
): Modifier {
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Progress runs linearly from 0 to 1, then jumps back to 0.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer-sweep",
    )
    // The alpha is overridden to 0.12, so only the red, green and blue of base matter.
    return this
        .background(base.copy(alpha = 0.12f))
        .drawBehind {
            val w = size.width
            if (w <= 0f) return@drawBehind
            // For w = 100, progress 0 puts the band at x −200..−100, wholly off the left edge.
            // Progress 0.5 puts it at −50..50, and progress 1 puts it at 100..200, just past the
            // right edge.
            val offset = -w + (w * 3f * progress)
            // With no size given, the rect covers the full draw area, over the tinted background.
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.35f),
                        Color.Transparent,
                    ),
                    start = Offset(offset - w, 0f),
                    end = Offset(offset, size.height),
                ),
            )
        }
}
