// Stand-in for firebase-auth (com.google.firebase.auth), which no registry here serves: email and
// password accounts held in memory for the run, with the service's checks (weak password, email
// taken, unknown email, wrong password) raised as its exceptions. Tasks are the served
// play-services-tasks, so Tasks.await and kotlinx-coroutines-play-services' await work on them.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseAuth private constructor() {
    private class Account(val uid: String, val email: String, var password: String)

    /** Accounts by lowercased email. */
    private val accounts = HashMap<String, Account>()

    /**
     * Held only in memory, so every run starts signed out, unlike firebase-auth, which keeps the
     * signed-in user across app restarts.
     */
    @Volatile private var user: FirebaseUser? = null

    val currentUser: FirebaseUser? get() = user

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        val key = checkEmail(email)
        checkPassword(password)
        val account = synchronized(accounts) {
            if (accounts.containsKey(key)) {
                throw FirebaseAuthUserCollisionException(
                    "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.",
                )
            }
            Account(UUID.randomUUID().toString().replace("-", "").take(28), key, password)
                .also { accounts[key] = it }
        }
        signedIn(account)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        val key = checkEmail(email)
        val account = synchronized(accounts) { accounts[key] }
            ?: throw FirebaseAuthInvalidUserException(
                "ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.",
            )
        if (synchronized(accounts) { account.password } != password) {
            throw FirebaseAuthInvalidCredentialsException(
                "ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.",
            )
        }
        signedIn(account)
    }

    fun signOut() {
        user = null
    }

    private fun signedIn(account: Account): AuthResult {
        val u = FirebaseUser(account.uid, account.email) { next ->
            checkPassword(next)
            synchronized(accounts) { account.password = next }
        }
        user = u
        return AuthResult(u)
    }

    private fun checkEmail(email: String): String {
        val e = email.trim().lowercase()
        val at = e.indexOf('@')
        if (at <= 0 || at != e.lastIndexOf('@') || at == e.lastIndex || e.any { it.isWhitespace() }) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
        return e
    }

    private fun checkPassword(password: String) {
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException(
                "ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]",
            )
        }
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic fun getInstance(): FirebaseAuth = shared
    }
}

/**
 * The block runs on the caller's thread and the task is already complete when returned, whereas
 * firebase-auth's tasks finish later, after a call to the service.
 */
private fun <T> task(block: () -> T): Task<T> =
    try {
        Tasks.forResult(block())
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    private val changePassword: (String) -> Unit,
) {
    val isAnonymous: Boolean get() = false

    @Volatile private var token: String? = null

    /** A fresh opaque token on the first call or when forced, the same one otherwise. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        // An opaque string kept until a forced refresh, whereas firebase-auth gives a signed JWT
        // ID token that it renews once it expires after an hour.
        val t = token.takeUnless { forceRefresh || it == null }
            ?: "$uid.${System.currentTimeMillis()}.${UUID.randomUUID().toString().replace("-", "")}"
        token = t
        return Tasks.forResult(GetTokenResult(t))
    }

    fun updatePassword(password: String): Task<Void?> = task { changePassword(password); null }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String) :
    FirebaseAuthInvalidCredentialsException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
