/*
 * Draws the recent-search chip text and flat rectangular clickable key surfaces for the search
 * screen, and provides one-line setters that write into Compose state holders. The chip text reads
 * a Boolean focus flag and turns black while it is true, so whatever flips that flag through
 * writeChipFocus controls the colour. KeyCap wraps caller content in a Surface whose only focus
 * feedback is a colour change. Each setter simply assigns a value, and composables that read the
 * holder recompose after the write.
 */
package tv.lumen.browse.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.outfitFamily

/**
 * Reading the flag during composition subscribes RecentSearchChipContent to it, so a later
 * writeChipFocus redraws the text in the new colour.
 */
private fun readChipFocus(state: MutableState<Boolean>): Boolean = state.value
private fun writeChipFocus(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun RecentSearchChipContent(s: String, state: MutableState<Boolean>) {
    // The text is centred vertically but starts at the left, inset 12 dp on each side; with
    // maxLines 1 and ellipsis, a long query is cut off with "…" instead of wrapping.
    Box(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
        Text(
            s,
            color = if (readChipFocus(state)) Color.Black else LumenColors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = outfitFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ── Key cap ───────────────────────────────────────────────────────────────────

@Composable
internal fun KeyCap(onClick: () -> Unit, fill: Color, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Both shapes are RectangleShape, focusedScale is 1, and border and glow are None in every
    // state, so focus shows only as the lime container with onLime content, and a press as
    // limeDim; the unfocused background is the caller's fill.
    Surface(
        onClick     = onClick,
        modifier    = modifier,
        shape       = ClickableSurfaceDefaults.shape(RectangleShape, RectangleShape),
        colors      = ClickableSurfaceDefaults.colors(
            containerColor            = fill,
            contentColor              = LumenColors.textPrimary,
            focusedContainerColor     = LumenColors.lime,
            focusedContentColor       = LumenColors.onLime,
            pressedContainerColor     = LumenColors.limeDim,
        ),
        scale       = ClickableSurfaceDefaults.scale(focusedScale = 1f),
        border      = ClickableSurfaceDefaults.border(border = Border.None, focusedBorder = Border.None),
        glow        = ClickableSurfaceDefaults.glow(glow = Glow.None, focusedGlow = Glow.None),
    ) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() } }
}

/**
 * Each setter replaces the whole value instead of changing it in place; the list setters swap in
 * the given list as it is.
 */
internal fun setQueryText(state: MutableState<String>, value: String) { state.value = value }
internal fun setSearchResults(state: MutableState<List<CatalogItem>>, value: List<CatalogItem>) { state.value = value }
internal fun setSelectedText(state: MutableState<String>, value: String) { state.value = value }
/**
 * The Int holders are written through intValue, which stores the number unboxed; no range check is
 * made, so callers must keep indexes within their lists.
 */
internal fun setFocusIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setFocusArea(state: MutableState<SearchFocusArea>, value: SearchFocusArea) { state.value = value }
internal fun setRecentSearches(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setRecentIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setRequester(state: MutableState<FocusRequester>, value: FocusRequester) { state.value = value }
private fun setChipIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setSectionIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setResultIndex(state: MutableIntState, value: Int) { state.intValue = value }
