/*
 * Builds three scrim brushes for the hero from the app background color: a left-to-right fade to
 * transparent, a faint darkening at the top, and a band along the bottom.
 */
package tv.lumen.browse.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Scrim gradients of the home hero, built from the Lumen background color. */
object HeroOnstreamMask {

    private val Bg = LumenColors.background

    val horizontal: Brush = Brush.horizontalGradient(
        0f to Bg,
        .2f to Bg.copy(alpha = .94f),
        .45f to Bg.copy(alpha = .6f),
        .78f to Bg.copy(alpha = .13f),
        1f to Color.Transparent,
    )

    val top: Brush = Brush.verticalGradient(
        0f to Bg.copy(alpha = .55f),
        .18f to Color.Transparent,
    )

    /**
     * Transparent above 60% of the height, then fully opaque background from 67% down to the
     * bottom.
     */
    val vertical: Brush = Brush.verticalGradient(
        .6f to Color.Transparent,
        .67f to Bg,
        1f to Bg,
    )
}
