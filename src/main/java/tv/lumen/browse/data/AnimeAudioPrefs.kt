/*
 * Stores each item's anime audio choice and optional provider in private shared preferences, with
 * the provider under the item id plus "_provider". Until init runs, load returns sub, loadProvider
 * returns null and save writes nothing.
 */
package tv.lumen.browse.data

import android.content.Context
import android.content.SharedPreferences

object AnimeAudioPrefs {
    private const val PrefsName = "lumen_anime_audio"
    const val SUB = "sub"
    const val DUB = "dub"
    private const val Default = SUB

    @Volatile
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
    }

    fun load(itemId: String): String =
        prefs?.getString(itemId, Default) ?: Default

    fun loadProvider(itemId: String): String? =
        prefs?.getString(providerKey(itemId), null)

    fun save(
        itemId: String,
        audio: String,
        provider: String? = null,
    ) {
        prefs?.edit()?.apply {
            putString(itemId, audio)
            // A null or blank provider removes any stored one, so each save replaces both values
            // together.
            if (!provider.isNullOrBlank()) {
                putString(providerKey(itemId), provider)
            } else {
                remove(providerKey(itemId))
            }
            apply()
        }
    }

    private fun providerKey(itemId: String) = "${itemId}_provider"
}
