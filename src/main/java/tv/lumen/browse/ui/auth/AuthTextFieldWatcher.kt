/*
 * Bridges an Android TextWatcher to a Compose callback: after each edit it reads the State's
 * current lambda and passes the text, with null becoming an empty string, so a newer callback
 * applies without replacing the watcher.
 */
package tv.lumen.browse.ui.auth

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.State

internal class AuthTextFieldWatcher(
    private val onValueChangeState: State<(String) -> Unit>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        onValueChangeState.value(s?.toString().orEmpty())
    }
}
