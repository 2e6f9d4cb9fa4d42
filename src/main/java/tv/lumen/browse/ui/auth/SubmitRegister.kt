/*
 * Registers with the entered email and password, clears busy once AuthStore returns, then calls
 * onSuccess on a null result or stores the returned message in error.
 */
package tv.lumen.browse.ui.auth

import androidx.compose.runtime.MutableState
import tv.lumen.browse.data.AuthStore

internal suspend fun submitRegister(
    onSuccess: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val err = AuthStore.register(email.value, password.value)
    busy.value = false
    if (err == null) {
        onSuccess()
    } else {
        error.value = err
    }
}
