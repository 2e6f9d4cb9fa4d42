package tv.lumen.browse.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * In-app updater. Owns the Firebase Remote Config fetch/parse and the
 * [DownloadManager] download lifecycle.
 *
 * The `app_update` Remote Config value is a JSON string. [AppUpdateInfo]
 * is surfaced to the UI only when its version code beats the installed build.
 */
object UpdateManager {

    private const val TAG = "LumenUpdate"
    private const val ParamAppUpdate = "app_update"

    private const val ApkFileName = "lumen-update.apk"

    /** Cache the published config at most once per hour. */
    private const val MinFetchIntervalSeconds = 3600L
    private const val FetchTimeoutSeconds = 10L

    private const val EmptyUpdateJson = "{}"

    @Volatile
    private var configured = false

    internal fun config(): FirebaseRemoteConfig {
        val rc = FirebaseRemoteConfig.getInstance()
        if (!configured) synchronized(this) {
            if (!configured) {
                rc.setConfigSettingsAsync(
                    FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(MinFetchIntervalSeconds)
                        .setFetchTimeoutInSeconds(FetchTimeoutSeconds)
                        .build(),
                )
                rc.setDefaultsAsync(mapOf(ParamAppUpdate to EmptyUpdateJson))
                configured = true
            }
        }
        return rc
    }

    /** Fetch + activate, then return the pending update if newer than installed. */
    suspend fun fetchAvailableUpdate(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        runCatching { config().fetchAndActivate().await() }
            .onFailure { Log.e(TAG, "remote config fetch failed", it) }
        currentUpdate()
    }

    /** The active `app_update` payload, if any (no network call). */
    fun currentUpdate(): AppUpdateInfo? =
        parseUpdate(runCatching { config().getString(ParamAppUpdate) }.getOrNull())

    /**
     * Tap into the Remote Config realtime backend so a publish lands on
     * open TVs without waiting for the fetch interval. The SDK streams
     * config-update events; on each event we activate the new values and
     * re-read [currentUpdate]. Returns null if the listener could not be
     * registered.
     */
    fun observeUpdates(onUpdate: (AppUpdateInfo) -> Unit): ConfigUpdateListenerRegistration? =
        runCatching {
            config().addOnConfigUpdateListener(object : ConfigUpdateListener {
                override fun onUpdate(configUpdate: ConfigUpdate) {
                    if (ParamAppUpdate !in configUpdate.updatedKeys) return
                    config().activate().addOnSuccessListener {
                        currentUpdate()?.let(onUpdate)
                    }
                }

                override fun onError(error: FirebaseRemoteConfigException) {
                    Log.w(TAG, "config stream error", error)
                }
            })
        }.onFailure {
            Log.w(TAG, "could not register config listener", it)
        }.getOrNull()

    /** Version dismissed this session; [parseUpdate] skips it. */
    @Volatile
    private var deferredThisSession: Int = -1

    private fun parseUpdate(raw: String?): AppUpdateInfo? {
        if (raw.isNullOrBlank() || raw == EmptyUpdateJson) return null
        val json = runCatching { JSONObject(raw) }.getOrElse {
            Log.w(TAG, "malformed ${ParamAppUpdate} payload")
            return null
        }
        val code = json.optInt("versionCode", 0)
        // 36 is the installed build's version code.
        if (code <= 36) return null
        val url = json.optString("downloadUrl").trim()
        if (url.isBlank()) {
            Log.w(TAG, "update $code missing downloadUrl")
            return null
        }
        if (!"https".equals(Uri.parse(url).scheme, ignoreCase = true)) {
            Log.w(TAG, "update $code downloadUrl is not https")
            return null
        }
        if (deferredThisSession == code) return null
        return AppUpdateInfo(
            versionCode = code,
            versionName = json.optString("versionName"),
            downloadUrl = url,
            changelog = json.optString("changelog"),
        )
    }

    fun deferThisSession(versionCode: Int) {
        deferredThisSession = versionCode
    }

    fun apkFile(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ApkFileName)

    /**
     * Kick off the download and return the [DownloadManager] id immediately.
     * Caller polls [queryProgress] for status.
     */
    fun startDownload(context: Context, info: AppUpdateInfo): Long {
        val out = apkFile(context).apply { if (exists()) delete() }
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(info.downloadUrl))
            .setTitle("Lumen update")
            .setDescription("Downloading v${info.versionName}")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, ApkFileName)
            .also {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    it.setRequiresCharging(false)
                    it.setRequiresDeviceIdle(false)
                }
            }
        return dm.enqueue(request)
    }

    fun cancelDownload(context: Context, downloadId: Long) {
        if (downloadId < 0L) return
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        runCatching { dm.remove(downloadId) }
    }

    /** Snapshot the download's current percent + done/failed. */
    fun queryProgress(context: Context, downloadId: Long): DownloadProgress {
        if (downloadId < 0L) return DownloadProgress(0, false, true)
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
            ?: return DownloadProgress(0, false, true)
        cursor.use {
            if (!it.moveToFirst()) return DownloadProgress(0, false, true)
            val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val downloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            return when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> DownloadProgress(100, done = true, failed = false)
                DownloadManager.STATUS_FAILED -> DownloadProgress(0, done = false, failed = true)
                else -> {
                    val pct = if (total > 0L) ((downloaded * 100) / total).toInt().coerceIn(0, 99) else 0
                    DownloadProgress(pct, done = false, failed = false)
                }
            }
        }
    }

    /** Poll [queryProgress] until success / failure, invoking [onProgress] on every tick. */
    suspend fun awaitDownload(
        context: Context,
        downloadId: Long,
        onProgress: (Int) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        while (true) {
            val p = queryProgress(context, downloadId)
            withContext(Dispatchers.Main.immediate) { onProgress(p.percent) }
            if (p.done) return@withContext true
            if (p.failed) return@withContext false
            delay(400)
        }
        @Suppress("UNREACHABLE_CODE")
        false
    }

    data class DownloadProgress(val percent: Int, val done: Boolean, val failed: Boolean)

    /**
     * Launch the system installer for the downloaded APK. Returns false if
     * the file is missing or too small, or the installer intent fails.
     */
    fun installApk(context: Context): Boolean {
        val file = apkFile(context)
        if (!file.exists() || file.length() < 1_000L) {
            Log.e(TAG, "apk missing or tiny: ${file.absolutePath}")
            return false
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return runCatching {
            context.startActivity(intent)
            true
        }.getOrElse {
            Log.e(TAG, "install intent failed", it)
            false
        }
    }
}
