/*
 * Draws the profile board as one Compose screen that switches between panes held in a single pane
 * state. UserInfo shows who is signed in, the avatar, the adult-content toggle and sign in or out;
 * Manage edits the display name and avatar; ChangePassword takes three password fields. The busy,
 * error and saved-flash states are made anew whenever the pane changes and are handed to suspend
 * save helpers launched on the screen's coroutine scope. Text entry uses platform EditTexts whose
 * edits are written back into Compose state.
 */
package tv.lumen.browse.ui.profile

import android.text.InputType
import android.widget.EditText
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.lumen.browse.data.AuthStore
import tv.lumen.browse.data.ContentPrefs
import tv.lumen.browse.ui.detail.DetailButton
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.outfitFamily

/**
 * My Board's profile: who is signed in, the avatar, the adult-content filter, and sign in or out
 * (UserInfo); a signed-in user opens Manage (display name and avatar) and ChangePassword from it.
 * Each sub-pane's back icon and BACK return to UserInfo.
 */
@Composable
internal fun UserMenuScreen(onOpenLogin: () -> Unit, onSignOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    var pane by remember { mutableStateOf(ProfilePane.UserInfo) }
    // Attached to the back icon in a sub-pane, and to Manage profile on UserInfo, so at most one
    // node holds it at a time.
    val paneFocus = remember { FocusRequester() }
    // Focus follows the user into a pane and back; the board's first showing leaves it on the hub.
    var moved by remember { mutableStateOf(false) }
    // Runs again on every pane change. The short delay lets the new pane's controls compose before
    // focus is asked for. runCatching absorbs the failure when nothing holds the requester, as on
    // UserInfo for a guest, who has no Manage button.
    LaunchedEffect(pane) {
        if (moved) { delay(40); runCatching { paneFocus.requestFocus() } }
        moved = true
    }
    // Only enabled inside a sub-pane, so BACK on UserInfo falls through to the outer handlers.
    BackHandler(enabled = pane != ProfilePane.UserInfo) { pane = ProfilePane.UserInfo }
    // Keyed on pane, so an error, a running save or a "Saved" notice from one pane does not carry
    // into the next.
    val busy = remember(pane) { mutableStateOf(false) }
    val error = remember(pane) { mutableStateOf<String?>(null) }
    val savedFlash = remember(pane) { mutableStateOf(false) }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only sub-panes draw the back icon, which takes paneFocus there.
        if (pane != ProfilePane.UserInfo) {
            Surface(
                onClick = { pane = ProfilePane.UserInfo },
                modifier = Modifier.size(36.dp).focusRequester(paneFocus),
                shape = ClickableSurfaceDefaults.shape(CircleShape),
                content = ComposableSingletonsUserMenuScreenKt.backIcon,
            )
        }
        when (pane) {
            ProfilePane.UserInfo -> {
                val loggedIn = AuthStore.isLoggedIn()
                // Seeded from ContentPrefs each time UserInfo is entered, because leaving the
                // branch drops this remembered value.
                var showAdult by remember { mutableStateOf(ContentPrefs.showAdultContent()) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Clamps a stored index into range: with four avatars a stored 9 shows the
                    // last one and a negative index shows the first.
                    Image(painterResource(UserAvatars.list[AuthStore.avatarIndex().coerceIn(0, UserAvatars.list.lastIndex)]), null, Modifier.size(64.dp))
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(if (loggedIn) AuthStore.displayName() else "Guest", color = LumenColors.textPrimary, fontSize = 20.sp, fontFamily = outfitFamily)
                        if (loggedIn) Text(AuthStore.email(), color = LumenColors.textSecondary, fontSize = 13.sp, fontFamily = outfitFamily)
                    }
                }
                if (loggedIn) {
                    DetailButton("Manage profile", onClick = { pane = ProfilePane.Manage }, Modifier.focusRequester(paneFocus))
                    DetailButton("Change password", onClick = { pane = ProfilePane.ChangePassword })
                }
                // The label flips at once. The save runs afterwards, and whatever saveContentPrefs
                // returns becomes the message line, so null shows nothing.
                DetailButton(if (showAdult) "Adult content: shown" else "Adult content: hidden", onClick = {
                    showAdult = !showAdult
                    scope.launch { error.value = AuthStore.saveContentPrefs(showAdult) }
                })
                // AuthStore.signOut is called before onSignOut hands control back to the caller.
                if (loggedIn) DetailButton("Sign out", onClick = { AuthStore.signOut(); onSignOut() }) else DetailButton("Sign in", onOpenLogin)
            }
            ProfilePane.Manage -> {
                // Both values are seeded from AuthStore when Manage opens and are kept only while
                // it stays open.
                val displayName = remember { mutableStateOf(AuthStore.displayName()) }
                val avatarIndex = remember { mutableIntStateOf(AuthStore.avatarIndex()) }
                ProfileField(displayName, "Display name")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(UserAvatars.list[avatarIndex.intValue.coerceIn(0, UserAvatars.list.lastIndex)]), null, Modifier.size(64.dp))
                    Spacer(Modifier.width(16.dp))
                    // The index wraps, so with four avatars 3 goes to 0. The new avatar is saved
                    // at once through saveProfileName without going through the busy guard.
                    DetailButton("Next avatar", onClick = {
                        avatarIndex.intValue = (avatarIndex.intValue + 1) % UserAvatars.list.size
                        scope.launch { saveProfileName(avatarIndex.intValue, displayName) }
                    })
                }
                // The busy check drops repeat presses while a save is running. The flag goes to
                // saveProfileAndReport together with error and savedFlash.
                DetailButton("Save", onClick = {
                    if (busy.value) return@DetailButton
                    busy.value = true
                    scope.launch { saveProfileAndReport(displayName, avatarIndex, busy, error, savedFlash) }
                })
            }
            ProfilePane.ChangePassword -> {
                // All three fields start empty on each visit to this pane.
                val current = remember { mutableStateOf("") }
                val next = remember { mutableStateOf("") }
                val confirm = remember { mutableStateOf("") }
                ProfileField(current, "Current password", password = true)
                ProfileField(next, "New password", password = true)
                ProfileField(confirm, "Confirm new password", password = true)
                // Uses the same busy guard as Manage's Save. The three fields, busy, error and
                // savedFlash all go to changePasswordSubmit.
                DetailButton("Save", onClick = {
                    if (busy.value) return@DetailButton
                    busy.value = true
                    scope.launch { changePasswordSubmit(current, next, busy, confirm, error, savedFlash) }
                })
            }
            // No Telegram address or text exists, so the pane is not offered.
            ProfilePane.Telegram -> Unit
        }
        (error.value ?: "Saved".takeIf { savedFlash.value })?.let {
            // An error takes precedence. "Saved" shows only when savedFlash is set and error is
            // null.
            Text(it, color = LumenColors.textSecondary, fontSize = 13.sp, fontFamily = outfitFamily)
        }
    }
}

/** A platform EditText hosted in an AndroidView, as the auth gate's fields are, read through [ProfileFieldTextWatcher]. */
@Composable
private fun ProfileField(state: MutableState<String>, hint: String, password: Boolean = false) {
    // The factory runs once, so the watcher keeps this holder. Calls through it reach the latest
    // lambda, which writes into the current state.
    val onValueChange = rememberUpdatedState<(String) -> Unit> { state.value = it }
    AndroidView(
        factory = { ctx ->
            EditText(ctx).apply {
                setTextColor(android.graphics.Color.WHITE)
                setHintTextColor(android.graphics.Color.parseColor("#8A8D9A"))
                textSize = 14f
                isSingleLine = true
                // Without the password variation the typed characters would show in clear text.
                if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                setHint(hint)
                setText(state.value)
                // Puts the caret after any seeded text instead of at its start.
                setSelection(text.length)
                addTextChangedListener(ProfileFieldTextWatcher(onValueChange))
            }
        },
        modifier = Modifier.width(340.dp),
        // Success clears the password fields, so the shown text follows the state.
        update = { if (it.text.toString() != state.value) it.setText(state.value) },
    )
}
