/*
 * Sends the current and new password to AuthStore, clears the busy flag, then either wipes all
 * three fields and flashes saved, or shows the returned message.
 */
package tv.lumen.browse.ui.profile

import androidx.compose.runtime.MutableState

import tv.lumen.browse.data.AuthStore

/** Submits a password change and updates the pane's state with the outcome. */
internal suspend fun changePasswordSubmit(
    current: MutableState<String>,
    next: MutableState<String>,
    busy: MutableState<Boolean>,
    confirm: MutableState<String>,
    error: MutableState<String?>,
    savedFlash: MutableState<Boolean>,
) {
    val result = AuthStore.changePassword(current.value, next.value)
    busy.value = false
    // Null means success; a non-null result is the error text.
    if (result == null) {
        current.value = ""
        next.value = ""
        confirm.value = ""
        error.value = null
        savedFlash.value = true
    } else {
        error.value = result
        savedFlash.value = false
    }
}
