/*
 * Draws one clickable episode entry for a TV list: a thin left accent bar, a thumbnail with a
 * season and episode label under it, and a text column with the title, an optional synopsis and an
 * optional duration. A local focus flag, set from the Surface's focus callback, drives the accent
 * bar colour and removes the thumbnail's dimming overlay. The selected flag only tints the bar
 * when the row is not focused. The Surface's focus scale and glow are turned off, so focus shows
 * only through a faint background tint and the bar.
 */
package tv.lumen.browse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import tv.lumen.browse.data.EpisodeItem
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.LumenDimens
import tv.lumen.browse.ui.theme.outfitFamily

@Composable
fun EpisodeListRow(episode: EpisodeItem, onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false) {
    // Each row keeps its own focus flag, written by onFocusChanged below; it starts false whenever
    // the row enters composition.
    var isFocused by remember { mutableStateOf(false) }
    // focusedScale 1f and Glow.None keep the row the same size and unlit on focus, so the 10%
    // white container and the accent bar are the only focus cues.
    Surface(onClick = onClick, modifier = modifier.fillMaxWidth().height(LumenDimens.episodeRowHeight).onFocusChanged { isFocused = it.isFocused }, shape = ClickableSurfaceDefaults.shape(CardShape, CardShape), colors = ClickableSurfaceDefaults.colors(containerColor = Color.Transparent, contentColor = LumenColors.textPrimary, focusedContainerColor = Color.White.copy(alpha = 0.10f), focusedContentColor = LumenColors.textPrimary), scale = ClickableSurfaceDefaults.scale(focusedScale = 1f), glow = ClickableSurfaceDefaults.glow(glow = Glow.None, focusedGlow = Glow.None)) {
        Row(Modifier.fillMaxSize()) {
            // Focus takes priority over selection: a focused row gets full lime, a selected but
            // unfocused row gets lime at 45%, and any other row gets transparent. The bar stays
            // 3dp wide in every case, so the content never shifts.
            Box(Modifier.width(3.dp).fillMaxHeight().background(if (isFocused) LumenColors.lime else if (selected) LumenColors.lime.copy(alpha = .45f) else Color.Transparent))
            Row(Modifier.fillMaxSize().padding(start = 10.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)) {
                Column {
                    Box(Modifier.width(LumenDimens.episodeThumbWidth).height(LumenDimens.episodeThumbHeight)) {
                        RemoteImage(episode.stillUrl, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, fallback = LumenColors.skeleton, kind = ImageKind.Backdrop)
                        // The 28% black overlay is drawn after the image, so it dims the thumbnail
                        // of every unfocused row.
                        if (!isFocused) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .28f)))
                    }
                    Spacer(Modifier.height(5.dp))
                    // For example, season 2 and number 5 give "S2: E5".
                    Text("S${episode.season}: E${episode.number}", color = LumenColors.textMuted, fontSize = 11.sp, fontFamily = outfitFamily, maxLines = 1)
                }
                Spacer(Modifier.width(18.dp))
                // weight(1f) gives this column all the width left after the fixed thumbnail and
                // the 18dp gap.
                Column(Modifier.weight(1f)) {
                    Text(episode.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfitFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(7.dp))
                    // A blank synopsis drops both its text and its spacer, so the duration moves
                    // up under the title.
                    if (episode.synopsis.isNotBlank()) {
                        Text(episode.synopsis, color = LumenColors.textSecondary, fontSize = 12.sp, fontFamily = outfitFamily, maxLines = 3, lineHeight = 17.sp, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(7.dp))
                    }
                    if (episode.durationLabel.isNotBlank()) {
                        // A label X is shown as "(X)".
                        Text("(${episode.durationLabel})", color = LumenColors.textMuted, fontSize = 12.sp, fontFamily = outfitFamily, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * A zero radius gives square corners in both the normal and the focused state.
 */
private val CardShape = RoundedCornerShape(0.dp)
