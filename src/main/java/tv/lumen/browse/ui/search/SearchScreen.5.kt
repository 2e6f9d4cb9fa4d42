package tv.lumen.browse.ui.search

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import tv.lumen.browse.R
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.outfitFamily

// ── Recent search chip ───────────────────────────────────────────────────

// Square recent-search chip. Focus turns the surface white with black text
// and draws a white outline around it.
private val RecentChipShape = RectangleShape

private val RecentFocusStroke =
    BorderStroke(2.dp, Color.White)

// Shared chip height.
private val RecentChipHeight = 32.dp

// Compact "Clear" control for the recents row. Same square shape, border and
// glow as the chips, with a muted label and the delete glyph; focus inverts it
// like the other controls.
@Composable
private fun ClearRecentsButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    var focused by remember { mutableStateOf(false) }
    // Black on focus stays readable on the white focused container. Unfocused, the muted tone sets
    // Clear apart from the chips.
    val labelColor = if (focused) Color.Black else LumenColors.textMuted
    val recentChipColors = ClickableSurfaceDefaults.colors(
        containerColor = Color.Transparent,
        contentColor = LumenColors.textPrimary,
        focusedContainerColor = Color.White,
        focusedContentColor = Color.Black,
    )
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RectangleShape, RectangleShape),
        colors = recentChipColors,
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.0f),
        border = ClickableSurfaceDefaults.border(
            border = Border.None,
            focusedBorder = Border(
                border = BorderStroke(1.5.dp, Color.White),
                shape = RectangleShape,
            ),
        ),
        glow = ClickableSurfaceDefaults.glow(
            glow = Glow.None,
            focusedGlow = Glow.None,
        ),
        modifier = modifier
            .height(20.dp)
            .onFocusChanged {
                // Tracked by hand because the icon and label set an explicit color, which
                // overrides the surface's focusedContentColor. Without it they would stay muted on
                // the white focused container.
                focused = it.isFocused
            },
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_remove_continue),
                contentDescription = null,
                tint = labelColor,
                modifier = Modifier.size(10.dp),
            )
            Text(
                text = "Clear",
                color = labelColor,
                fontFamily = outfitFamily,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun RecentSearchChip(
    s: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Mirrors focus for the label color, since the Text sets its own color instead of taking the
    // surface content color.
    var focused by remember { mutableStateOf(false) }
    // The same shape is used for both states, so focus changes only color and outline, never the
    // chip's outline geometry.
    val shape = RecentChipShape
    val recentChipColors = ClickableSurfaceDefaults.colors(
        containerColor = LumenColors.keyboardPanel,
        contentColor = LumenColors.textPrimary,
        focusedContainerColor = Color.White,
        focusedContentColor = Color.Black,
    )
    val recentChipGlow = ClickableSurfaceDefaults.glow(
        glow = Glow.None,
        focusedGlow = Glow.None,
    )

    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(shape, shape),
        colors = recentChipColors,
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.0f),
        border = ClickableSurfaceDefaults.border(
            border = Border.None,
            focusedBorder = Border(
                border = RecentFocusStroke,
                shape = shape,
            ),
        ),
        glow = recentChipGlow,
        modifier = modifier
            .height(RecentChipHeight)
            .onFocusChanged { focused = it.isFocused },
    ) {
        // Query label, centered in the chip.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .padding(start = 6.dp, end = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // An empty query still yields a clickable chip only as wide as its 6 dp side padding.
            Text(
                text = s,
                color = if (focused) Color.Black else LumenColors.textPrimary,
                fontFamily = outfitFamily,
            )
        }
    }
}
