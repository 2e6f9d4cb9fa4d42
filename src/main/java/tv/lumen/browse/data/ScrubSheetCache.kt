package tv.lumen.browse.data

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.lumen.browse.core.IPv4FirstDns

/** Storyboard sprite sheets downloaded once into the cache folder, keyed by URL. */
object ScrubSheetCache {
    internal const val DirName = "scrub_sheets"

    private val http = OkHttpClient.Builder()
        .dns(IPv4FirstDns())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    private fun fileFor(context: Context, url: String): File {
        val digest = MessageDigest.getInstance("MD5").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, DirName), digest)
    }

    /** The sheet for [url] when it is already on disk. */
    fun fileIfReady(context: Context, url: String): File? =
        fileFor(context, url).takeIf { it.isFile && it.length() > 0L }

    /** Downloads the sheet for [url] if needed (blocking); null when it can't be had. */
    fun ensureFile(context: Context, url: String): File? {
        fileIfReady(context, url)?.let { return it }
        val target = fileFor(context, url)
        return runCatching {
            target.parentFile?.mkdirs()
            val fetchUrl = if (ScrubThumbCdn.isOurHost(url)) ScrubThumbCdn.signedUrl(url) ?: url else url
            http.newCall(Request.Builder().url(fetchUrl).build()).execute().use { response ->
                if (!response.isSuccessful) return null
                val bytes = response.body?.bytes() ?: return null
                if (bytes.isEmpty()) return null
                val tmp = File(target.path + ".part")
                tmp.writeBytes(bytes)
                tmp.renameTo(target)
            }
            target.takeIf { it.isFile }
        }.getOrNull()
    }
}
