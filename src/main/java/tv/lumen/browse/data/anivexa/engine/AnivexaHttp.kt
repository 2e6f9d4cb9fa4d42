/*
 * Shared blocking HTTP for the engine: one OkHttp client with IPv4-first DNS, a 6-second connect
 * limit and a 22-second limit on the whole call, redirects included. getText and postJson each
 * build a request with a browser-style User-Agent and hand it as a lambda to execute. execute runs
 * the request on the calling thread and turns a non-2xx status, a blank body or any thrown
 * exception into null. Callers therefore see only text or null, never an error.
 */
package tv.lumen.browse.data.anivexa.engine

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tv.lumen.browse.core.IPv4FirstDns

/** Blocking HTTP for the engine and its providers; every failure reads as null. */
object AnivexaHttp {
    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/150.0.0.0 Safari/537.36"

    private val http =
        OkHttpClient.Builder()
            .dns(IPv4FirstDns())
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS)
            .callTimeout(22, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()

    /** The caller's headers replace the defaults of the same name. */
    fun getText(url: String, headers: Map<String, String> = emptyMap()): String? =
        execute {
            Request.Builder().url(url).header("User-Agent", USER_AGENT).header("Accept", "*/*")
                .apply { headers.forEach { (name, value) -> header(name, value) } }
                .get().build()
        }

    fun postJson(url: String, body: String): String? =
        execute {
            // A POST sends only these two headers; unlike getText, it takes no caller headers.
            Request.Builder().url(url).header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .post(body.toRequestBody("application/json".toMediaType())).build()
        }

    /** A non-2xx status, a blank body or any exception gives null. */
    private fun execute(request: () -> Request): String? =
        runCatching {
            // use closes the response on every path, including when reading the body throws.
            http.newCall(request()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // The body is read before the status is checked. An error status gives null even
                // when its body has content, and a 2xx body of only whitespace also gives null.
                if (response.isSuccessful) raw.takeIf { it.isNotBlank() } else null
            }
        }.getOrNull()
}
