package tv.lumen.browse.ui.auth

/**
 * Private, so only this file can refer to these pages.
 */
private enum class AuthPage { Welcome, SignIn, Register }
