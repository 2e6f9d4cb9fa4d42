/*
 * Carries an app release's version code, name, download URL and changelog.
 */
package tv.lumen.browse.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val changelog: String,
)
