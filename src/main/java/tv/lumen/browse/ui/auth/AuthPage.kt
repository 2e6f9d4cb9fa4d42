package tv.lumen.browse.ui.auth

/**
 * Internal, so AuthGate.kt in this package can refer to these pages.
 */
internal enum class AuthPage { Welcome, SignIn, Register }
