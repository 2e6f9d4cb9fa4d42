/*
 * Draws a loading indicator as a lime arc that spins without end. An infinite transition animates
 * an angle from 0 to 360 degrees, and the canvas applies that angle as a layer rotation.
 */
package tv.lumen.browse.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.lumen.browse.ui.theme.LumenColors

@Composable
fun LumenSpinner(
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    strokeWidth: Dp = 3.dp,
) {
    val transition = rememberInfiniteTransition(label = "lumen-spinner")
    // Linear easing over 750 ms gives a constant speed of 480 degrees per second. The angle
    // restarts at 0, which looks the same as 360, so each cycle joins the next without a visible
    // jump.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 750, easing = LinearEasing),
        ),
        label = "lumen-spinner-angle",
    )

    // The angle is read inside the graphicsLayer block. Each frame then only changes the layer's
    // rotation and does not recompose the spinner.
    Canvas(
        modifier = modifier
            .size(size)
            .graphicsLayer { rotationZ = angle },
    ) {
        // The 280-degree sweep leaves an 80-degree gap, which makes the rotation visible. Round
        // caps soften both ends of the arc.
        drawArc(
            color = LumenColors.lime,
            startAngle = 0f,
            sweepAngle = 280f,
            useCenter = false,
            style = Stroke(
                width = strokeWidth.toPx(),
                cap = StrokeCap.Round,
            ),
        )
    }
}
