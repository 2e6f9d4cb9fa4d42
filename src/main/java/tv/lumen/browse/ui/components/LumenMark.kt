/*
 * Draws the app's logo drawable as a decorative image, scaled to fit inside a square whose side is
 * the given size.
 */
package tv.lumen.browse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.lumen.browse.R

/** Standalone Lumen logo mark, fitted into a square of [size]. */
@Composable
fun LumenMark(
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    // A null content description makes accessibility services skip the logo, and ContentScale.Fit
    // keeps the drawable's aspect ratio inside the square.
    Image(
        painter = painterResource(R.drawable.ic_logo_in_app),
        contentDescription = null,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}
