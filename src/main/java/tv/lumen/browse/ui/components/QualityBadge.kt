/*
 * Builds small metadata pieces for a details row: a quality label on a solid light chip, and a dot
 * that separates items. qualityDisplayLabel normalises the raw text, and QualityBadge draws
 * nothing when the result is empty.
 */
package tv.lumen.browse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.Locale
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.outfitFamily

private val BadgeShape = RoundedCornerShape(4.dp)

private val QualityBadgeGapEnd = 1.dp

/**
 * Trims the text and upper-cases it with the root locale, so the result does not depend on the
 * device language. For example, " hd " becomes "HD".
 */
fun qualityDisplayLabel(raw: String): String =
    raw.trim().uppercase(Locale.ROOT).takeIf { it.isNotBlank() } ?: ""

/**
 * Quality tag without outline: solid fill, black letters.
 * The chip hugs the text so it reads like a badge, not a large pill.
 */
@Composable
fun QualityBadge(
    label: String,
    modifier: Modifier = Modifier,
) {
    val text = qualityDisplayLabel(label)
    // The early return emits nothing, so an empty label leaves no padded space in the row.
    if (text.isBlank()) return
    // Modifier order matters here. The end padding sits outside the background and leaves a 1dp
    // gap after the chip, while the inner padding sits inside the fill around the text.
    Text(
        text = text,
        modifier = modifier
            .padding(end = QualityBadgeGapEnd)
            .background(LumenColors.textPrimary, BadgeShape)
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = Color.Black,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = outfitFamily,
    )
}

/** Small white dot that separates metadata items. */
@Composable
fun MetaSeparator(modifier: Modifier = Modifier) {
    // 10dp of padding on each side spaces the dot evenly between neighbouring items.
    Text(
        text = "•",
        modifier = modifier.padding(horizontal = 10.dp),
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}
