/*
 * Runs a small HTTP server on the device's LAN address so that a phone on the same network can
 * send a subtitle file to the TV. The companion's start finds a LAN IPv4 address, binds the server
 * and returns it with its URL, and generateQrBitmap can turn that URL into a QR image. A GET of
 * the root serves an HTML page whose script POSTs the chosen file as a raw octet stream to
 * /upload; multipart form posts are also accepted. handleUpload limits the size, passes the bytes
 * to SubtitleImporter, reports failures through onStatusError and delivers the import result to
 * onResult on a background thread. Two atomic flags, stopped and uploadAccepted, make shutdown run
 * once and make serve refuse requests once an upload has been accepted.
 */
package tv.lumen.browse.data.subtitles

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicBoolean

class SubtitleUploadServer private constructor(
    private val appContext: Context,
    private val mediaTitle: String,
    port: Int,
    private val onResult: (SubtitleImportResult) -> Unit,
    private val onStatusError: (String) -> Unit
) : NanoHTTPD("0.0.0.0", port) {

    /**
     * Guards shutdownSafely so that closing and stopping happen at most once. serve also checks
     * it.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Set when an import reaches Ready or when shutdownAfterDelay is called. From then on serve
     * answers 503 "Closed" to every request, so a later upload cannot replace the accepted one.
     */
    private val uploadAccepted = AtomicBoolean(false)

    /**
     * Only the first caller passes the compareAndSet. Each step is wrapped in runCatching, so a
     * failure while closing connections still lets stop run, and no exception reaches the caller.
     */
    fun shutdownSafely() {
        if (!stopped.compareAndSet(false, true)) return
        runCatching { closeAllConnections() }
        runCatching { stop() }
    }

    /** Stop listening on a background thread without blocking the caller. */
    fun shutdownAsync() {
        Thread(
            {
                shutdownSafely()
            }
        ).apply {
            // A daemon thread, so a pending shutdown never keeps the process alive.
            isDaemon = true
            start()
        }
    }

    /** Marks the upload as accepted and shuts the server down after [delayMs] on a background thread. */
    fun shutdownAfterDelay(delayMs: Long = 1_500L) {
        // The flag is set before the sleep, so requests that arrive during the delay already get
        // 503 while the current response can still finish.
        uploadAccepted.set(true)
        Thread(
            {
                // An interrupt ends the sleep early, but shutdown still runs.
                runCatching { Thread.sleep(delayMs) }
                shutdownSafely()
            }
        ).apply {
            isDaemon = true
            start()
        }
    }

    override fun serve(session: IHTTPSession): Response {
        if (stopped.get() || uploadAccepted.get()) {
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "Closed")
        }
        // A null URI becomes empty, which falls through to the 404 branch.
        val uri = session.uri ?: ""
        return when {
            session.method == Method.GET && (uri == "/" || uri == "/index.html") -> {
                newFixedLengthResponse(
                    Response.Status.OK,
                    "text/html; charset=utf-8",
                    buildUploadHtml()
                )
            }

            session.method == Method.POST && uri == "/upload" -> handleUpload(session)
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
        }
    }

    private fun handleUpload(session: IHTTPSession): Response {
        val headers = session.headers ?: emptyMap()
        // A missing or unparsable Content-Length becomes -1. That skips the early size check, and
        // readBoundedStream then reads until the end of the stream.
        val contentLength = headers["content-length"]?.toLongOrNull() ?: -1L
        // Declared request size may exceed the 10 MB file limit by up to 64 KB.
        if (contentLength > 10_551_296L) {
            onStatusError("File exceeds 10 MB limit.")
            return jsonError(Response.Status.PAYLOAD_TOO_LARGE, "File exceeds 10 MB limit.")
        }

        // Lowercased so that the multipart prefix check ignores case.
        val contentType = headers["content-type"].orEmpty().lowercase()
        // The X-Filename header wins over the ?name= query parameter. The page's script sends
        // both, URL-encoded.
        val rawName = headers["x-filename"]
            ?: session.parameters?.get("name")?.firstOrNull()
            ?: ""
        var fileName = decodeFileName(rawName)
        var bytes: ByteArray? = null

        if (contentType.startsWith("multipart/form-data")) {
            val files = mutableMapOf<String, String>()
            runCatching {
                // NanoHTTPD's parseBody writes each uploaded file part to a temp file and puts its
                // path into the map under the field name.
                session.parseBody(files)
            }.onFailure {
                onStatusError("Failed to read uploaded file.")
                // Because onFailure is inline, this return leaves handleUpload itself, not just
                // the lambda.
                return jsonError(Response.Status.BAD_REQUEST, "Failed to read uploaded file.")
            }
            // Tries "subtitle" (the page's form field) first, then "file", then any file part at
            // all.
            val tmpPath = files["subtitle"] ?: files["file"] ?: files.values.firstOrNull()
            if (tmpPath.isNullOrBlank()) {
                onStatusError("No subtitle file selected.")
                return jsonError(Response.Status.BAD_REQUEST, "No subtitle file selected.")
            }
            val tmpFile = File(tmpPath)
            try {
                // A missing or zero-length temp file leaves bytes null, which is reported below as
                // an empty upload.
                if (tmpFile.exists() && tmpFile.length() > 0L) {
                    if (tmpFile.length() > SubtitleImporter.MAX_FILE_BYTES) {
                        onStatusError("File exceeds 10 MB limit.")
                        return jsonError(Response.Status.PAYLOAD_TOO_LARGE, "File exceeds 10 MB limit.")
                    }
                    bytes = tmpFile.readBytes()
                }
            } finally {
                // The finally block deletes the temp file on every path, including the early
                // return for an oversized file.
                runCatching { tmpFile.delete() }
            }
            if (fileName.isBlank()) {
                // With no header or query name, the parameter NanoHTTPD stores under the file
                // field (the client's file name) is used.
                fileName = session.parameters?.get("subtitle")?.firstOrNull()
                    ?: session.parameters?.get("file")?.firstOrNull()
                    ?: "uploaded_subtitle.srt"
            }
        } else {
            // Only an explicit length of 0 is rejected here. An unknown length (-1) still goes on
            // to read.
            if (contentLength == 0L) {
                onStatusError("Uploaded file is empty.")
                return jsonError(Response.Status.BAD_REQUEST, "Uploaded file is empty.")
            }
            // For example, Content-Length 2_000 limits the read to 2_000 bytes. A missing length,
            // or one above MAX_FILE_BYTES, limits it to MAX_FILE_BYTES, so an oversized body makes
            // the read return null.
            val maxRead = if (contentLength > 0L && contentLength <= SubtitleImporter.MAX_FILE_BYTES) {
                contentLength
            } else {
                SubtitleImporter.MAX_FILE_BYTES
            }
            // A read error or a body shorter than declared throws in readBoundedStream, and that
            // becomes a 400 here.
            bytes = runCatching { readBoundedStream(session, maxBytes = maxRead) }.getOrElse {
                onStatusError("Failed to read uploaded file.")
                return jsonError(Response.Status.BAD_REQUEST, "Failed to read uploaded file.")
            }
            // Null means the stream went past maxRead.
            if (bytes == null) {
                onStatusError("File exceeds 10 MB limit.")
                return jsonError(Response.Status.PAYLOAD_TOO_LARGE, "File exceeds 10 MB limit.")
            }
        }

        val payload = bytes
        // Covers both branches: a multipart upload with no usable temp file, and a raw body that
        // came back empty.
        if (payload == null || payload.isEmpty()) {
            onStatusError("Uploaded file is empty.")
            return jsonError(Response.Status.BAD_REQUEST, "Uploaded file is empty.")
        }

        val resolvedName = fileName.ifBlank { "subtitle.srt" }
        val result = SubtitleImporter.importFromBytes(appContext, payload, resolvedName)
        when (result) {
            is SubtitleImportResult.Error -> {
                onStatusError(result.message)
                return jsonError(Response.Status.BAD_REQUEST, result.message)
            }

            is SubtitleImportResult.Ready -> {
                // If two uploads reach Ready at the same time, only the first wins. The other gets
                // 503 and its result is never delivered.
                if (!uploadAccepted.compareAndSet(false, true)) {
                    return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "Closed")
                }
            }

            is SubtitleImportResult.MultipleChoices -> Unit
        }

        // onResult runs on this daemon thread, not on the request thread. The 100 ms sleep gives
        // this response a head start over the callback.
        Thread(
            {
                runCatching { Thread.sleep(100) }
                onResult(result)
            }
        ).apply {
            isDaemon = true
            start()
        }
        // The browser's script treats ok:true as success. Connection: close keeps the browser from
        // reusing a connection to a server that may soon stop.
        return newFixedLengthResponse(
            Response.Status.OK,
            "application/json; charset=utf-8",
            "{\"ok\":true,\"message\":\"Subtitle sent to TV.\"}"
        ).also { response ->
            response.addHeader("Connection", "close")
        }
    }

    /**
     * Reads at most the declared Content-Length when one is known, and otherwise reads until read
     * returns 0 or less. It returns null as soon as the total goes past maxBytes. A missing input
     * stream gives an empty array, which the caller reports as empty.
     */
    private fun readBoundedStream(session: IHTTPSession, maxBytes: Long): ByteArray? {
        val input: InputStream = session.inputStream ?: return ByteArray(0)
        val contentLength = session.headers["content-length"]?.toLongOrNull() ?: -1L
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var totalRead = 0L
        while (true) {
            val toRead = if (contentLength > 0L) {
                // For example, with Content-Length 20_000, after two full reads totalRead is
                // 16_384, so the third read asks for min(8192, 3_616) = 3_616 bytes.
                minOf(buffer.size.toLong(), contentLength - totalRead).toInt()
            } else {
                buffer.size
            }
            if (toRead <= 0) break
            // A read error is passed to the caller, so a partial body is never returned.
            val read = input.read(buffer, 0, toRead)
            if (read <= 0) break
            totalRead += read
            // The check comes before the write, so output never holds more than maxBytes.
            if (totalRead > maxBytes) return null
            output.write(buffer, 0, read)
            if (contentLength > 0L && totalRead >= contentLength) break
        }
        // With an unknown length the loop ends at the end of the stream, so this check only
        // applies when a length was declared.
        if (contentLength > 0L && totalRead < contentLength) throw IOException("Incomplete body")
        return output.toByteArray()
    }

    /**
     * The page sends names encoded with encodeURIComponent. URLDecoder reverses the %xx escapes
     * and also turns '+' into a space. An invalid escape throws, and the raw name is used instead.
     */
    private fun decodeFileName(raw: String): String {
        if (raw.isBlank()) return ""
        return runCatching {
            URLDecoder.decode(raw, "UTF-8")
        }.getOrDefault(raw).trim()
    }

    private fun jsonError(status: Response.Status, message: String): Response {
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled. For
        // example, a"b becomes a\"b.
        val safe = message.replace("\\", "\\\\").replace("\"", "\\\"")
        return newFixedLengthResponse(
            status,
            "application/json; charset=utf-8",
            "{\"ok\":false,\"error\":\"$safe\"}"
        )
    }

    private fun buildUploadHtml(): String {
        // The ampersand is replaced first, so the entities produced by the next two replacements
        // are not escaped again.
        val safeTitle = mediaTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // The script checks the same 10 MiB limit and the same extension list on the client. It
        // cancels the normal submit and POSTs the file as application/octet-stream, so it reaches
        // the non-multipart branch. The form's multipart attributes only matter when the script
        // does not run.
        return """
            <!doctype html>
            <html lang="en">
            <head>
            <meta charset="utf-8" />
            <meta name="viewport" content="width=device-width,initial-scale=1" />
            <title>Lumen · Import Subtitle</title>
            <style>
              body { margin: 0; font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif; background: #121318; color: #fff; display: flex; min-height: 100vh; align-items: center; justify-content: center; padding: 20px; box-sizing: border-box; }
              .card { width: 100%; max-width: 420px; background: #2B2D37; border: 1px solid rgba(255,255,255,0.14); padding: 24px; box-sizing: border-box; }
              h1 { margin: 0 0 6px; font-size: 20px; font-weight: 700; }
              .sub { margin: 0 0 18px; color: #B8B8B8; font-size: 14px; }
              .pick { display: block; width: 100%; padding: 14px; background: #1B1D24; border: 1px dashed rgba(255,255,255,0.3); color: #fff; box-sizing: border-box; margin-bottom: 14px; font-size: 14px; }
              button { width: 100%; padding: 14px; border: 0; background: #DCFC35; color: #14180A; font-weight: 700; font-size: 15px; cursor: pointer; }
              button:disabled { opacity: 0.5; cursor: default; }
              .status { margin-top: 14px; font-size: 14px; min-height: 20px; color: #B8B8B8; }
              .ok { color: #DCFC35; }
              .err { color: #FF7B7B; }
            </style>
            </head>
            <body>
              <div class="card">
                <h1>Send Subtitle to TV</h1>
                <p class="sub">${if (safeTitle.isBlank()) "Now Playing" else safeTitle} · .srt, .vtt, .ass, .ssa, .zip</p>
                <form id="f" action="/upload" method="post" enctype="multipart/form-data">
                  <input id="file" class="pick" type="file" name="subtitle" required />
                  <button id="btn" type="submit">Upload Subtitle</button>
                </form>
                <div id="status" class="status"></div>
              </div>
              <script>
                const form = document.getElementById('f');
                const input = document.getElementById('file');
                const btn = document.getElementById('btn');
                const status = document.getElementById('status');
                form.addEventListener('submit', async (e) => {
                  e.preventDefault();
                  const file = input.files && input.files[0];
                  if (!file) { status.className = 'status err'; status.textContent = 'Select a file first.'; return; }
                  if (file.size > 10 * 1024 * 1024) { status.className = 'status err'; status.textContent = 'File exceeds 10 MB limit.'; return; }
                  const lower = (file.name || '').toLowerCase();
                  if (!/\.(srt|vtt|ass|ssa|zip)$/.test(lower)) {
                    status.className = 'status err';
                    status.textContent = 'Please select a .srt, .vtt, .ass, .ssa, or .zip file.';
                    return;
                  }
                  btn.disabled = true;
                  status.className = 'status';
                  status.textContent = 'Uploading…';
                  try {
                    const res = await fetch('/upload?name=' + encodeURIComponent(file.name), {
                      method: 'POST',
                      headers: { 'Content-Type': 'application/octet-stream', 'X-Filename': encodeURIComponent(file.name) },
                      body: file
                    });
                    const data = await res.json().catch(() => ({}));
                    if (res.ok && data.ok) {
                      status.className = 'status ok';
                      status.textContent = 'Subtitle applied on TV!';
                    } else {
                      status.className = 'status err';
                      status.textContent = data.error || 'Upload failed.';
                      btn.disabled = false;
                    }
                  } catch (err) {
                    status.className = 'status err';
                    status.textContent = 'Connection lost. Check Wi-Fi and try again.';
                    btn.disabled = false;
                  }
                });
              </script>
            </body>
            </html>
        """.trimIndent()
    }

    companion object {

        fun start(
            context: Context,
            mediaTitle: String,
            onResult: (SubtitleImportResult) -> Unit,
            onStatusError: (String) -> Unit
        ): Result<Pair<SubtitleUploadServer, String>> {
            // No LAN address means phones cannot reach the server, so start fails before binding
            // anything.
            val host = resolveLanIpAddress(context)
                ?: return Result.failure(IllegalStateException("No Wi-Fi or Ethernet connection detected."))

            // First attempt lets NanoHTTPD pick any port; retries use a port probed as free.
            for (attempt in 0 until 3) {
                val port = if (attempt == 0) 0 else findFreePort()
                val server = SubtitleUploadServer(
                    appContext = context.applicationContext,
                    mediaTitle = mediaTitle,
                    port = port,
                    onResult = onResult,
                    onStatusError = onStatusError
                )
                var startedPort = -1
                runCatching {
                    // NanoHTTPD's start(timeout, daemon) sets a 5 s socket read timeout and runs
                    // its threads as daemons.
                    server.start(5_000, true)
                    // listeningPort gives the port actually bound, which is needed when 0 was
                    // requested.
                    startedPort = server.listeningPort
                }.onFailure {
                    server.shutdownSafely()
                }
                if (startedPort > 0) {
                    return Result.success(Pair(server, "http://$host:$startedPort"))
                }
            }
            return Result.failure(IllegalStateException("Could not open a local server port."))
        }

        /** Asks the OS for a currently free ephemeral port. */
        private fun findFreePort(): Int {
            return runCatching {
                // The socket is closed by use, which frees the port. If probing fails, 8765 is
                // returned.
                ServerSocket(0).use { it.localPort }
            }.getOrDefault(8765)
        }

        /**
         * Returns null when the active network is neither Wi-Fi, Ethernet nor VPN, for example on
         * cellular only. Unknown capabilities count as local. It takes a site-local IPv4 address
         * (10/8, 172.16/12, 192.168/16) from the active network first, and otherwise scans the
         * interfaces.
         */
        fun resolveLanIpAddress(context: Context): String? {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val active = cm?.activeNetwork
            val caps = active?.let { cm?.getNetworkCapabilities(it) }
            val isLocalNetwork = caps == null ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            if (!isLocalNetwork) return null

            // Prefer the address assigned to the currently active network.
            if (active != null) {
                val fromActive = cm?.getLinkProperties(active)?.linkAddresses
                    ?.mapNotNull { it.address as? Inet4Address }
                    ?.firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
                    ?.hostAddress
                if (!fromActive.isNullOrBlank()) return fromActive
            }

            var bestWlan: String? = null
            var bestEth: String? = null
            var bestAny: String? = null
            val interfaces = runCatching { NetworkInterface.getNetworkInterfaces() }.getOrNull()
                ?: return null
            while (interfaces.hasMoreElements()) {
                val nif = interfaces.nextElement()
                // These checks can throw. Any interface whose check fails is skipped.
                if (!runCatching { nif.isUp && !nif.isLoopback && !nif.isVirtual }.getOrDefault(false)) continue
                val name = (nif.name ?: "").lowercase()
                val isWlan = name.startsWith("wlan") || name.startsWith("wifi")
                val isEth = name.startsWith("eth") || name.startsWith("en")
                nif.inetAddresses.asSequence()
                    .filterIsInstance<Inet4Address>()
                    .filter { !it.isLoopbackAddress && it.isSiteLocalAddress }
                    .forEach { addr ->
                        val host = addr.hostAddress
                        if (host.isNullOrBlank()) return@forEach
                        // Each category keeps its first address. A later address that is not taken
                        // for its own category falls through to bestAny if that is still empty.
                        when {
                            isWlan && bestWlan == null -> bestWlan = host
                            isEth && bestEth == null -> bestEth = host
                            bestAny == null -> bestAny = host
                        }
                    }
            }
            return bestWlan ?: bestEth ?: bestAny
        }

        /**
         * Any failure in encoding or building the bitmap gives null instead of throwing.
         */
        fun generateQrBitmap(content: String, sizePx: Int = 360): ImageBitmap? {
            return runCatching {
                // A margin of 1 keeps the quiet zone around the code one module wide.
                val hints = mapOf(EncodeHintType.MARGIN to 1)
                val writer = QRCodeWriter()
                val matrix = writer.encode(
                    content,
                    BarcodeFormat.QR_CODE,
                    sizePx,
                    sizePx,
                    hints
                )
                // The matrix's own dimensions are used, not sizePx.
                val width = matrix.width
                val height = matrix.height
                // Pixels are row-major at index y * width + x, the layout that createBitmap
                // expects. Each module becomes opaque black or opaque white.
                val pixels = IntArray(width * height)
                for (y in 0 until height) {
                    val offset = y * width
                    for (x in 0 until width) {
                        pixels[offset + x] = if (matrix.get(x, y)) {
                            0xFF000000.toInt()
                        } else {
                            0xFFFFFFFF.toInt()
                        }
                    }
                }
                val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                bitmap.asImageBitmap()
            }.getOrNull()
        }
    }
}
