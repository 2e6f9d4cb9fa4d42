package tv.lumen.browse.ui.profile

import androidx.compose.runtime.MutableState

import tv.lumen.browse.data.AuthStore

/** Saves the current display name together with the avatar at [index]. */
internal suspend fun saveProfileName(
    index: Int,
    displayName: MutableState<String>
) { AuthStore.saveProfile(displayName.value, index) }
