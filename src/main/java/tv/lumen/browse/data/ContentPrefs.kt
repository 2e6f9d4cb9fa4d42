package tv.lumen.browse.data

import android.content.Context
import android.content.SharedPreferences

/** User content filters stored on-device. */
object ContentPrefs {
    private const val PrefsName = "lumen_content_prefs"
    private const val KeyShowAdult = "show_adult_18"

    @Volatile
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Only the first call sets prefs; later calls do nothing.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
    }

    /**
     * Before init, reads return false and writes are silently dropped.
     */
    fun showAdultContent(): Boolean =
        prefs?.getBoolean(KeyShowAdult, false) ?: false

    fun setShowAdultContent(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KeyShowAdult, enabled)?.apply()
        // Local changes refresh catalog filters at once, unlike applyCloudValue.
        CatalogRepository.refreshContentFilters()
    }

    /** Stores a synced value without refreshing the catalog filters. */
    fun applyCloudValue(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KeyShowAdult, enabled)?.apply()
    }
}
