/*
 * Private helpers for drawing Compose vector icons. vector sets up a 24 dp icon on a 24-by-24
 * viewport, and fill and stroke add a path painted solid white inside that builder. roundedRect
 * issues PathBuilder commands for a rounded rectangle within a fill or stroke block.
 */
package tv.lumen.browse.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

private inline fun vector(
    name: String,
    block: ImageVector.Builder.() -> Unit,
): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).apply(block).build()

private inline fun ImageVector.Builder.fill(block: PathBuilder.() -> Unit) {
    addPath(
        pathData = PathBuilder().apply(block).nodes,
        fill = SolidColor(Color.White),
    )
}

/** Stroke icons default to a 1.7 line width. */
private inline fun ImageVector.Builder.stroke(
    width: Float = 1.7f,
    block: PathBuilder.() -> Unit,
) {
    // Round caps and joins shape both line ends and corners.
    addPath(
        pathData = PathBuilder().apply(block).nodes,
        stroke = SolidColor(Color.White),
        strokeLineWidth = width,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )
}

private fun PathBuilder.roundedRect(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    radius: Float,
) {
    // Traces clockwise from just right of the top-left corner, with a quarter-circle arc at each
    // corner. With left 4, top 4, right 20, bottom 20 and radius 2, the path starts at (6, 4),
    // runs to (18, 4) and arcs to (20, 6).
    moveTo(left + radius, top)
    horizontalLineTo(right - radius)
    arcToRelative(radius, radius, 0f, false, true, radius, radius)
    verticalLineTo(bottom - radius)
    arcToRelative(radius, radius, 0f, false, true, -radius, radius)
    horizontalLineTo(left + radius)
    arcToRelative(radius, radius, 0f, false, true, -radius, -radius)
    verticalLineTo(top + radius)
    arcToRelative(radius, radius, 0f, false, true, radius, -radius)
    close()
}
