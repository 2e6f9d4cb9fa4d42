/*
 * Passes an Android text field's full text to a state-held callback after each edit.
 */
package tv.lumen.browse.ui.profile

import android.text.Editable
import android.text.TextWatcher

import androidx.compose.runtime.State

class ProfileFieldTextWatcher(
    private val onValueChangeState: State<(String) -> Unit>,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Reads the current callback on each call; null text becomes an empty string.
        onValueChangeState.value(s?.toString().orEmpty())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
