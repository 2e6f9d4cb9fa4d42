/*
 * Applies Firestore's persistent local cache settings to the shared instance at most once per
 * process, with double-checked locking so repeat calls skip the lock.
 */
package tv.lumen.browse.data

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.PersistentCacheSettings

/**
 * Enables the Firestore persistent local cache once.
 */
object FirestoreConfig {
    @Volatile
    private var configured = false

    fun ensureConfigured() {
        if (configured) return
        synchronized(this) {
            // Re-checking under the lock stops a racing second caller from applying the settings
            // again.
            if (configured) return
            val settings = FirebaseFirestoreSettings.Builder()
                .setLocalCacheSettings(PersistentCacheSettings.newBuilder().build())
                .build()
            FirebaseFirestore.getInstance().firestoreSettings = settings
            configured = true
        }
    }
}
