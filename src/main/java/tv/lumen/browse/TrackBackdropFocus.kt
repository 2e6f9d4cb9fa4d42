/*
 * Decides from rail, detail and playback state whether the backdrop may take focus, re-reading the
 * rail state after a short pause.
 */
package tv.lumen.browse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.PlaybackRequest

private suspend fun trackBackdropFocus(
    railExpanded: MutableState<Boolean>,
    detailItem: MutableState<CatalogItem?>,
    playing: MutableState<PlaybackRequest?>,
    backdropFocusable: MutableState<Boolean>,
) {
    when {
        !railExpanded.value && detailItem.value == null && playing.value == null -> backdropFocusable.value = true
        detailItem.value != null || playing.value != null -> backdropFocusable.value = false
        else -> {
            // Reached only when the rail is expanded and nothing is open; after 100 ms, focus is
            // withdrawn only if the rail is still expanded.
            delay(100)
            if (railExpanded.value) backdropFocusable.value = false
        }
    }
}
