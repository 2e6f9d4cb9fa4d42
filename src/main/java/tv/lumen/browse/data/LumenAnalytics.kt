/*
 * Sends app-open and screen-view events to Firebase Analytics; init stores the instance that
 * logScreen later uses, and every screen is also logged to CrashLogger.
 */
package tv.lumen.browse.data

import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import tv.lumen.browse.core.CrashLogger

/**
 * Firebase Analytics: app open and screen view events.
 */
object LumenAnalytics {
    private var analytics: FirebaseAnalytics? = null

    fun init(app: Application) {
        // If setup throws, analytics stays null and logScreen then reports only to CrashLogger.
        runCatching {
            val a = FirebaseAnalytics.getInstance(app)
            a.setAnalyticsCollectionEnabled(true)
            analytics = a
            a.logEvent(FirebaseAnalytics.Event.APP_OPEN, null)
        }
    }

    fun logScreen(screenName: String) {
        CrashLogger.logEvent("screen", screenName)
        analytics?.let { a ->
            val bundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
                // The screen name doubles as the screen class.
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName)
            }
            a.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        }
    }
}
