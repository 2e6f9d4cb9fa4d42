/*
 * Keeps the app's sign-in state by pairing Firebase email/password auth with flags and profile
 * fields mirrored in private shared preferences. hydratePrefs must run before the readers return
 * stored values, since every preference access goes through a nullable handle and yields defaults
 * while it is unset. init reconciles a surviving Firebase session with the stored flags once per
 * process. register, signIn, continueAsGuest and signOut each rewrite the flags, then rebind
 * UserLibrary and clear the ScrubThumbCdn lease and ScrubStoryboardResolver state. The suspend
 * operations run on the IO dispatcher, return a user-facing message on failure and return null on
 * success.
 */
package tv.lumen.browse.data

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * Firebase Auth (email/password) with a local session mirror in shared preferences.
 */
object AuthStore {
    private const val Prefs = "lumen_auth"
    /**
     * Null until hydratePrefs runs; volatile so a handle assigned under initLock is seen by
     * threads that read it without the lock.
     */
    @Volatile private var prefs: SharedPreferences? = null
    private const val KeyEmail = "email"
    private const val KeyDisplayName = "display_name"
    private const val KeyAvatarIndex = "avatar_index"
    private const val KeyEntered = "entered_app"
    private const val KeyLoggedIn = "logged_in"
    private const val LegacyPasswordKey = "password"

    private const val MinPasswordLen = 6

    private val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    /**
     * Guarded by initLock so that only the first init call reconciles the session; later calls
     * only hydrate preferences.
     */
    @Volatile private var sessionBound = false
    private val initLock = Any()

    /** Opens the shared auth preferences once. */
    fun hydratePrefs(context: Context) {
        // Double-checked: the unlocked test skips the lock once the handle is open, and the test
        // inside the lock stops two racing callers from both assigning. The application context is
        // used so the stored handle does not hold the caller's context.
        if (prefs != null) return
        synchronized(initLock) {
            if (prefs != null) return
            prefs = context.applicationContext.getSharedPreferences(Prefs, Context.MODE_PRIVATE)
        }
    }

    suspend fun init(context: Context) {
        hydratePrefs(context)
        synchronized(initLock) {
            if (sessionBound) return
            sessionBound = true
        }
        // The legacy password entry is dropped on the first init, and register and signIn drop it
        // again whenever they write the session.
        prefs?.edit()?.remove(LegacyPasswordKey)?.apply()
        val user = auth.currentUser
        // A Firebase user that survived a restart is mirrored into prefs and bound without cloud
        // sync, unless the guest choice was made while that user was kept.
        val guestChosen = hasEnteredApp() && prefs?.getBoolean(KeyLoggedIn, true) == false
        if (user != null && !guestChosen) {
            prefs?.edit()
                ?.putBoolean(KeyEntered, true)
                ?.putBoolean(KeyLoggedIn, true)
                ?.putString(KeyEmail, user.email.orEmpty())
                ?.apply()
            UserLibrary.bindAccount(user.uid, mergeGuestLocal = false, pullCloud = false)
        } else if (isLoggedIn()) {
            prefs?.edit()?.putBoolean(KeyLoggedIn, false)?.apply()
            UserLibrary.unbindToGuest()
        }
    }

    fun uid(): String? = auth.currentUser?.uid
    fun hasEnteredApp(): Boolean = prefs?.getBoolean(KeyEntered, false) == true
    /**
     * Both the Firebase user and the stored flag must hold, so a guest who kept a Firebase user
     * reads as logged out.
     */
    fun isLoggedIn(): Boolean = auth.currentUser != null && prefs?.getBoolean(KeyLoggedIn, false) == true

    /** Blocks up to 8 seconds waiting for the ID token; call off the main thread. */
    fun currentIdTokenBlocking(forceRefresh: Boolean = false): String? {
        // Anonymous users, timeouts and any task failure all yield null, as does a blank token.
        if (!isLoggedIn()) return null
        val user = auth.currentUser ?: return null
        if (user.isAnonymous) return null
        return runCatching {
            Tasks.await(user.getIdToken(forceRefresh), 8, TimeUnit.SECONDS).token
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Falls back to the stored email when there is no Firebase user or its email is blank; the
     * result is empty if neither is set.
     */
    fun email(): String = auth.currentUser?.email.orEmpty().ifBlank {
        prefs?.getString(KeyEmail, "") ?: ""
    }

    fun displayName(): String {
        val stored = prefs?.getString(KeyDisplayName, "") ?: ""
        if (stored.isNotBlank()) return stored
        // With no stored name, the part of the email before "@" is used, or "User" when that part
        // is blank; an email without "@" is used whole, since substringBefore returns the full
        // string when the delimiter is missing.
        val fromEmail = email().substringBefore("@")
        return fromEmail.ifBlank { "User" }
    }

    fun avatarIndex(): Int = prefs?.getInt(KeyAvatarIndex, 0) ?: 0

    /**
     * Leaves any Firebase user signed in; only the stored flags switch, and isLoggedIn and the
     * next init read that as a guest choice.
     */
    fun continueAsGuest() {
        prefs?.edit()
            ?.putBoolean(KeyEntered, true)
            ?.putBoolean(KeyLoggedIn, false)
            ?.apply()
        UserLibrary.unbindToGuest()
        ScrubThumbCdn.clearLease()
        ScrubStoryboardResolver.clearAll()
    }

    suspend fun register(email: String, password: String): String? = withContext(Dispatchers.IO) {
        val e = email.trim()
        if (e.isBlank() || !e.contains("@")) return@withContext "Enter a valid email"
        if (password.length < MinPasswordLen) return@withContext "Password must be at least $MinPasswordLen characters"
        runCatching {
            // The elvis return exits withContext directly with a message, skipping the error
            // mapping below.
            val uid = auth.createUserWithEmailAndPassword(e, password).await().user?.uid
                ?: return@withContext "Could not create account"
            val defaultName = e.substringBefore("@").ifBlank { "User" }
            prefs?.edit()
                ?.putString(KeyEmail, e)
                ?.putString(KeyDisplayName, defaultName)
                ?.putInt(KeyAvatarIndex, 0)
                ?.putBoolean(KeyLoggedIn, true)
                ?.putBoolean(KeyEntered, true)
                ?.remove(LegacyPasswordKey)
                ?.apply()
            // Cloud avatar ids are one higher than the local index, so the stored index 0 is
            // written as id 1.
            UserCloudStore.ensureProfile(
                uid = uid,
                email = e,
                displayName = defaultName,
                avatarId = 1,
            )
            UserLibrary.bindAccount(uid, mergeGuestLocal = true, pullCloud = true)
            ScrubThumbCdn.clearLease()
            ScrubStoryboardResolver.clearAll()
            null
        }.getOrElse { mapAuthError(it, registering = true) }
    }

    suspend fun signIn(email: String, password: String): String? = withContext(Dispatchers.IO) {
        val e = email.trim()
        if (e.isBlank() || !e.contains("@")) return@withContext "Enter a valid email"
        if (password.isEmpty()) return@withContext "Enter your password"
        runCatching {
            val user = auth.signInWithEmailAndPassword(e, password).await().user
                ?: return@withContext "Could not sign in"
            val uid = user.uid
            // A failed or empty profile fetch is tolerated; name, avatar and content flag then
            // fall back to defaults.
            val profile = runCatching { UserCloudStore.fetchProfile(uid) }.getOrNull()
            val defaultName = e.substringBefore("@").ifBlank { "User" }
            val displayName = profile?.displayName?.takeIf { it.isNotBlank() } ?: defaultName
            // Converts the cloud id to the local index: id 3 gives 2, a missing profile gives 1 -
            // 1 = 0, and id 0 gives -1, clamped to 0.
            val avatarIndex = ((profile?.avatarId ?: 1) - 1).coerceAtLeast(0)
            // A missing profile or flag applies false.
            ContentPrefs.applyCloudValue(profile?.showAdult18 == true)
            val signedInEmail = user.email ?: e
            prefs?.edit()
                ?.putString(KeyEmail, signedInEmail)
                ?.putString(KeyDisplayName, displayName)
                ?.putInt(KeyAvatarIndex, avatarIndex)
                ?.putBoolean(KeyLoggedIn, true)
                ?.putBoolean(KeyEntered, true)
                ?.remove(LegacyPasswordKey)
                ?.apply()
            // Writes the merged values back so a new or partial cloud profile matches what was
            // just stored locally.
            UserCloudStore.ensureProfile(
                uid = uid,
                email = signedInEmail,
                displayName = displayName,
                avatarId = avatarIndex + 1,
            )
            UserLibrary.bindAccount(uid, mergeGuestLocal = true, pullCloud = true)
            ScrubThumbCdn.clearLease()
            ScrubStoryboardResolver.clearAll()
            null
        }.getOrElse { mapAuthError(it, registering = false) }
    }

    fun signOut() {
        // A failure inside Firebase sign-out is swallowed so the local unbind and flag reset still
        // run.
        runCatching { auth.signOut() }
        UserLibrary.unbindToGuest()
        ScrubThumbCdn.clearLease()
        ScrubStoryboardResolver.clearAll()
        // Clearing the entered flag, unlike continueAsGuest, makes hasEnteredApp false again.
        prefs?.edit()
            ?.putBoolean(KeyLoggedIn, false)
            ?.putBoolean(KeyEntered, false)
            ?.apply()
    }

    suspend fun saveContentPrefs(showAdult18: Boolean): String? = withContext(Dispatchers.IO) {
        // The local setting is applied first and kept even when cloud sync fails; with no
        // signed-in user, null is returned without syncing.
        ContentPrefs.setShowAdultContent(showAdult18)
        val uid = auth.currentUser?.uid ?: return@withContext null
        runCatching { UserCloudStore.updateContentPrefs(uid, showAdult18) }
            .getOrElse { return@withContext "Could not sync settings. Try again." }
        null
    }

    suspend fun saveProfile(displayName: String, avatarIndex: Int): String? =
        withContext(Dispatchers.IO) {
            val name = displayName.trim()
            if (name.isBlank()) return@withContext "Enter a display name"
            val safeAvatar = avatarIndex.coerceAtLeast(0)
            // Local profile fields are saved before the cloud call, so they stay changed even when
            // the sync message is returned.
            prefs?.edit()
                ?.putString(KeyDisplayName, name)
                ?.putInt(KeyAvatarIndex, safeAvatar)
                ?.apply()
            val uid = auth.currentUser?.uid ?: return@withContext null
            // Adding 1 matches the local-to-cloud avatar id shift used in register and signIn.
            runCatching { UserCloudStore.updateProfile(uid, name, safeAvatar + 1) }
                .getOrElse { return@withContext "Could not sync profile. Try again." }
            null
        }

    suspend fun changePassword(current: String, next: String): String? = withContext(Dispatchers.IO) {
        if (next.length < MinPasswordLen) return@withContext "Password must be at least $MinPasswordLen characters"
        val user = auth.currentUser ?: return@withContext "Sign in to change password"
        val em = user.email ?: return@withContext "Missing account email"
        runCatching {
            // Re-authenticate with the current password before updating it.
            auth.signInWithEmailAndPassword(em, current).await()
            // currentUser is read again after re-authentication rather than reusing the earlier
            // reference.
            val refreshed = auth.currentUser ?: return@withContext "Sign in to change password"
            refreshed.updatePassword(next).await()
            null
        }.getOrElse { t ->
            if (t is FirebaseAuthInvalidCredentialsException) "Current password is wrong"
            else mapAuthError(t, registering = false) ?: "Could not change password"
        }
    }

    /**
     * Typed Firebase exceptions are matched first, and anything else is classified by
     * case-insensitive text in its message. The registering flag picks between account-creation
     * and sign-in wording, so an unmatched error during sign-in reads as a wrong email or
     * password.
     */
    private fun mapAuthError(t: Throwable, registering: Boolean): String {
        return when (t) {
            is FirebaseAuthWeakPasswordException -> "Password must be at least $MinPasswordLen characters"
            is FirebaseAuthUserCollisionException -> "An account with this email already exists"
            is FirebaseAuthInvalidUserException -> if (registering) "Could not create account" else "No account was found, register"
            is FirebaseAuthInvalidCredentialsException -> if (registering) "Invalid email or password" else "Wrong email or password"
            else -> {
                val msg = t.message.orEmpty()
                when {
                    msg.contains("NETWORK", true) -> "Network error. Check connection."
                    msg.contains("PASSWORD", true) && msg.contains("6", true) -> "Password must be at least $MinPasswordLen characters"
                    registering -> "Could not create account"
                    else -> "Wrong email or password"
                }
            }
        }
    }
}
