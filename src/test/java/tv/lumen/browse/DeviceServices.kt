package tv.lumen.browse

import android.app.DownloadManager
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** What the device does for the app where Robolectric leaves it undone or only records the app's calls. */
object DeviceServices {
    /**
     * The content providers of the manifest (FirebaseInitProvider, FileProvider), created as the device does at
     * the app's start; Robolectric installs none by default. As in a new process, FileProvider's roots (cached
     * per process, so a previous test's folders) are worked out again.
     */
    fun installProviders(context: Context) {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
        for (p in info.providers.orEmpty().sortedByDescending { it.initOrder }) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
    }

    /** The device on a Wi-Fi network at [address] (such as "192.168.49.7/24"), as the upload server's address reads it. */
    fun joinWifi(context: Context, address: String) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val lp = LinkProperties()
        ReflectionHelpers.callInstanceMethod<Any>(lp, "addLinkAddress",
            ReflectionHelpers.ClassParameter.from(LinkAddress::class.java, ReflectionHelpers.callConstructor(LinkAddress::class.java, ReflectionHelpers.ClassParameter.from(String::class.java, address))))
        shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * The device's download service, whose requests Robolectric's DownloadManager only records: each request still
     * open is fetched from its URL (through the stand-in web) into its destination file, then marked successful
     * (or failed) and announced with ACTION_DOWNLOAD_COMPLETE.
     */
    fun completeDownloads(context: Context) {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        for (id in dm.query(DownloadManager.Query()).use { c -> generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList() }) {
            val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(dm).getRequest(id))
            if (request.status == DownloadManager.STATUS_SUCCESSFUL || request.status == DownloadManager.STATUS_FAILED) continue
            val file = File(request.destination.path!!)
            val ok = runCatching {
                val conn = URL(request.uri.toString()).openConnection() as HttpURLConnection
                try {
                    check(conn.responseCode in 200..299)
                    file.parentFile?.mkdirs()
                    conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                } finally {
                    conn.disconnect()
                }
            }.isSuccess
            request.totalSize = file.length()
            request.bytesSoFar = file.length()
            request.status = if (ok) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
            context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
    }

    /**
     * Runs [block] on the main dispatcher, as the app's screens do, while the main looper runs and the device's
     * downloads complete; gives up after [limitMs].
     */
    fun <T> runOnMain(context: Context, limitMs: Long = 30_000, block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.Main).async { block() }
        val end = System.currentTimeMillis() + limitMs
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            completeDownloads(context)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        check(job.isCompleted) { "still running after $limitMs ms" }
        return runBlocking { job.await() }
    }
}
