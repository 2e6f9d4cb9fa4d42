/*
 * Sets a 120 ms click gate on the uptime clock, waits 48 ms, then moves focus to the detail play
 * button if a detail item is showing.
 */
package tv.lumen.browse

import android.os.SystemClock

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.PlaybackRequest

private suspend fun detailPlayGate(
    railExpanded: MutableState<Boolean>,
    playing: MutableState<PlaybackRequest?>,
    clickGateUntil: MutableLongState,
    detailItem: MutableState<CatalogItem?>,
    detailPlayRequester: FocusRequester,
    searchOpen: MutableState<Boolean>,
) {
    // Returns before touching the gate while the rail is expanded or playback is active.
    if (railExpanded.value || playing.value != null) return
    // Blocks clicks for a short moment after the change.
    clickGateUntil.longValue = SystemClock.uptimeMillis() + 120L
    delay(48)
    if (detailItem.value != null) {
        // runCatching stops a failing focus request from throwing out of the coroutine.
        runCatching { detailPlayRequester.requestFocus() }
    } else {
        searchOpen.value
    }
}
