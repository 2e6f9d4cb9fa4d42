package tv.lumen.browse.ui.profile

/** Which Profile board is shown. */
internal enum class ProfilePane { UserInfo, Manage, ChangePassword, Telegram }
