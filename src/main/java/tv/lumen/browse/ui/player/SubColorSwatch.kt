/*
 * Draws a subtitle color sample as a box of side metrics.dp(32). The box is filled with the given
 * color in a RoundedCornerShape of radius metrics.dp(16).
 */
package tv.lumen.browse.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Composable-lambda body: a round 32dp swatch filled with the subtitle color. */
internal class SubColorSwatch(
    private val metrics: OnStreamMetrics,
    private val color: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The radius argument is half the side argument (16 against 32). If metrics.dp scales both
        // the same way, the corners meet and the swatch draws as a circle.
        Box(
            Modifier
                .size(metrics.dp(32))
                .background(color, RoundedCornerShape(metrics.dp(16))),
        )
    }

}
