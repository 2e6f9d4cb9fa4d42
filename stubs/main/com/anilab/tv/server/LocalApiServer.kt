// Stand-in for com.anilab.tv.server.LocalApiServer of the AniLab TV app (another app's package, not
// served by any registry): a NanoHTTPD server on 127.0.0.1 at a free port with
// GET /api/reanime/stream?anilistId=&type=&episode= (ReAnimeProvider's envelope) and
// GET /proxy?url= (the URL fetched with the headers StreamHeaders holds for it).
package com.anilab.tv.server

import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object LocalApiServer {
    internal val http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS)
            .build()

    @Volatile private var server: Api? = null

    /** Starts once; later calls keep the running server. */
    @Synchronized
    fun startServer() {
        if (server?.isAlive == true) return
        server = Api().also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
    }

    /** Port 0 (nothing listens there) until the server has started. */
    fun getBaseUrl(): String = "http://127.0.0.1:${server?.listeningPort ?: 0}"

    private class Api : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response {
            val q = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
            return runCatching {
                when (session.uri) {
                    "/api/reanime/stream" -> {
                        val body = ReAnimeProvider.resolve(
                            q["anilistId"].orEmpty().toInt(),
                            q["type"].orEmpty().ifBlank { "sub" },
                            q["episode"].orEmpty().toInt(),
                            getBaseUrl(),
                        )
                        newFixedLengthResponse(Response.Status.OK, "application/json", body.toString())
                    }
                    "/proxy" -> proxy(q["url"].orEmpty())
                    else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found")
                }
            }.getOrElse { newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, it.toString()) }
        }

        private fun proxy(url: String): Response {
            val request = Request.Builder().url(url).apply { StreamHeaders.headersFor(url).forEach { (k, v) -> header(k, v) } }.build()
            http.newCall(request).execute().use { upstream ->
                val bytes = upstream.body?.bytes() ?: ByteArray(0)
                val status = Response.Status.lookup(upstream.code) ?: Response.Status.INTERNAL_ERROR
                return newFixedLengthResponse(status, upstream.header("Content-Type") ?: MIME_PLAINTEXT, bytes.inputStream(), bytes.size.toLong())
            }
        }
    }
}
