/*
 * Runs the global recent-upgrades fetch directly, with no lock or readiness check.
 */
package tv.lumen.browse.data.vidspark

internal suspend fun VidsparkIndex.ensureRecentUpgradesSyncTask() {
    VidsparkIndex.fetchGlobalRecentUpgradesSync()
}
