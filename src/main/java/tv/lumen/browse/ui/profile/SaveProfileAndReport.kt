/*
 * Saves the display name and avatar index through AuthStore, clears the save-busy flag, then shows
 * either the saved flash or the returned error.
 */
package tv.lumen.browse.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import tv.lumen.browse.data.AuthStore

/** Saves name and avatar, then reports the outcome to the pane's state. */
internal suspend fun saveProfileAndReport(
    displayName: MutableState<String>,
    avatarIndex: MutableIntState,
    saveBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    savedFlash: MutableState<Boolean>,
) {
    val result = AuthStore.saveProfile(displayName.value, avatarIndex.intValue)
    saveBusy.value = false
    // Null means success; the entered values stay as they are.
    if (result == null) {
        error.value = null
        savedFlash.value = true
    } else {
        error.value = result
        savedFlash.value = false
    }
}
