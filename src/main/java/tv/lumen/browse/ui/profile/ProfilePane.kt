package tv.lumen.browse.ui.profile

/** Which Profile board is shown. */
private enum class ProfilePane { UserInfo, Manage, ChangePassword, Telegram }
