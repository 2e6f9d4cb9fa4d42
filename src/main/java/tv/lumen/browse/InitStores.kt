/*
 * Initializes four data stores in a fixed order (library, auth, subtitle prefs, anime audio
 * prefs), each given the application context.
 */
package tv.lumen.browse

import android.content.Context

import tv.lumen.browse.data.AnimeAudioPrefs
import tv.lumen.browse.data.AuthStore
import tv.lumen.browse.data.SubtitlePrefs
import tv.lumen.browse.data.UserLibrary

internal suspend fun initStores(context: Context) {
    UserLibrary.init(context.applicationContext)
    AuthStore.init(context.applicationContext)
    SubtitlePrefs.init(context.applicationContext)
    AnimeAudioPrefs.init(context.applicationContext)
}
