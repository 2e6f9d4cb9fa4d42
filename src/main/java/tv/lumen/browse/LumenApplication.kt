package tv.lumen.browse

import android.app.Application
import android.content.Context
import android.os.SystemClock
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.bitmapFactoryMaxParallelism
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.allowHardware
import coil3.request.allowRgb565
import coil3.request.crossfade
import com.anilab.tv.server.LocalApiServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okio.Path.Companion.toOkioPath
import tv.lumen.browse.core.CrashLogger
import tv.lumen.browse.core.DeviceCompat
import tv.lumen.browse.core.IPv4FirstDns
import tv.lumen.browse.data.AppUpdateInfo
import tv.lumen.browse.data.AuthStore
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.ContentPrefs
import tv.lumen.browse.data.FirestoreConfig
import tv.lumen.browse.data.LumenAnalytics
import tv.lumen.browse.data.UpdateManager
import tv.lumen.browse.data.UserLibrary

class LumenApplication : Application(), SingletonImageLoader.Factory {
    /**
     * SupervisorJob keeps one failed child from cancelling the other startup coroutines.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * elapsedRealtime is monotonic, so durations measured from this are unaffected by wall-clock
     * changes.
     */
    var startedAtElapsed: Long = 0
        private set

    /** App self-update. null = no update available. */
    val pendingUpdate = MutableStateFlow<AppUpdateInfo?>(null)

    /** True once the startup update check has finished (hit or miss). */
    val updateCheckDone = MutableStateFlow(false)

    /** Resized artwork URLs and the disk-cache warm-up LumenApp starts. */
    val imageUrlResolver by lazy { ImageUrlResolver(this) }

    override fun onCreate() {
        super.onCreate()
        startedAtElapsed = SystemClock.elapsedRealtime()
        CrashLogger.install(this)
        ContentPrefs.init(this)
        // Hydrate the user library, auth prefs and cached catalog in the
        // background, off the main thread.
        appScope.launch {
            // One runCatching wraps all three steps, so if an earlier one throws, the later ones
            // are skipped.
            runCatching {
                UserLibrary.init(this@LumenApplication)
                AuthStore.hydratePrefs(this@LumenApplication)
                CatalogRepository.hydrateFromDisk(this@LumenApplication)
            }
        }
        // Deferred startup services; each step is non-fatal on failure.
        appScope.launch {
            kotlinx.coroutines.delay(1200)
            // Each service has its own runCatching, so one failure does not stop the ones after
            // it.
            runCatching { LocalApiServer.startServer() }
            runCatching { FirestoreConfig.ensureConfigured() }
            runCatching { LumenAnalytics.init(this@LumenApplication) }
            runCatching { CrashLogger.startPeriodicUpload(appScope) }
            // Library (already loaded), auth session, subtitle and anime audio prefs.
            runCatching { initStoresOnIo(this@LumenApplication) }
        }
        // App self-update check, bounded by a 2 s timeout.
        appScope.launch {
            kotlinx.coroutines.delay(1400)
            val info = kotlinx.coroutines.withTimeoutOrNull(2000) {
                kotlin.runCatching { UpdateManager.fetchAvailableUpdate() }.getOrNull()
            }
            // The value is set before updateCheckDone, so anything waiting on the done flag
            // already sees the result. Null here covers no update, a failed fetch and the timeout
            // alike.
            pendingUpdate.value = info
            updateCheckDone.value = true
            // Recheck 3 s later in case the network wasn't ready yet.
            if (info == null) {
                kotlinx.coroutines.delay(3000)
                // The recheck only ever sets a found update; it never clears one.
                UpdateManager.currentUpdate()?.let { pendingUpdate.value = it }
            }
            UpdateManager.observeUpdates { info -> pendingUpdate.value = info }
        }
    }

    override fun newImageLoader(context: Context): ImageLoader {
        val lowRam = DeviceCompat.isLowRam(this)
        val disp = Dispatcher().apply {
            maxRequests = if (lowRam) 6 else 16
            maxRequestsPerHost = if (lowRam) 4 else 12
        }
        val okHttp = OkHttpClient.Builder()
            .dns(IPv4FirstDns())
            .dispatcher(disp)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        // Memory cache: a share of total device RAM that grows with the RAM
        // tier, clamped to 12–100 MB.
        val totalRamMb = DeviceCompat.totalRamMb(this)
        val memCacheFraction = when {
            totalRamMb <= 1536 -> 0.06
            totalRamMb <= 3072 -> 0.12
            else -> 0.3
        }
        // Example: 2048 MB of RAM at 0.12 gives about 245 MB, which is capped to 100 MB; the 12 MB
        // floor only applies below 200 MB of RAM.
        val memCacheBytes = (totalRamMb * memCacheFraction * 1024 * 1024).toLong()
            .coerceIn(12L * 1024 * 1024, 100L * 1024 * 1024)
        // Smaller disk cache on devices with 1.5 GB RAM or less.
        val diskCacheMb = if (totalRamMb <= 1536) 40L else 200L
        // Software bitmaps + RGB_565 where the device calls for it — RGB_565
        // halves the decoded bitmap RAM.
        val softwareMode = DeviceCompat.useSoftwareBitmaps(context)
        return ImageLoader.Builder(context)
            .components {
                // Every network image fetch uses this one client, so the dispatcher limits apply
                // across all image loads.
                add(OkHttpNetworkFetcherFactory(callFactory = { okHttp }), Uri::class)
            }
            .memoryCache {
                MemoryCache.Builder().maxSizeBytes(memCacheBytes).build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache").toOkioPath())
                    .maxSizeBytes(diskCacheMb * 1024 * 1024)
                    .build()
            }
            .crossfade(false)
            .allowHardware(!softwareMode)
            .allowRgb565(softwareMode)
            .precision(coil3.size.Precision.INEXACT)
            .bitmapFactoryMaxParallelism(if (lowRam) 2 else 4)
            .build()
    }

    companion object {
        /**
         * This throws ClassCastException if the manifest's application class is not
         * LumenApplication.
         */
        fun from(context: Context): LumenApplication = context.applicationContext as LumenApplication
    }
}
