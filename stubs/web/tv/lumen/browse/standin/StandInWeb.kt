// Stands in for the web hosts the app reaches (TMDB, Cinemeta, the image proxy, ...): one HTTP proxy on
// 127.0.0.1 that the JVM's proxy settings point at; it ends TLS for the asked host with a certificate of its
// own CA (which the JVM is told to trust) and passes each request to that host's handler in [StandInWeb.hosts].
package tv.lumen.browse.standin

import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.ExtensionsGenerator
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory

class StandInRequest(val method: String, val url: String, val headers: Map<String, String>, val body: ByteArray) {
    val uri: URI = URI(url)
    val path: String get() = uri.rawPath.orEmpty()

    /** Query parameters, decoded; the first value wins. */
    val query: Map<String, String> by lazy {
        val map = LinkedHashMap<String, String>()
        for (pair in uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }) {
            map.putIfAbsent(URLDecoder.decode(pair.substringBefore('='), "UTF-8"), URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8"))
        }
        map
    }
}

class StandInResponse(
    val code: Int,
    val body: ByteArray,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(json: Any, code: Int = 200) = StandInResponse(code, json.toString().toByteArray())
        fun notFound() = StandInResponse(404, """{"success":false,"status_message":"not found"}""".toByteArray())
    }
}

typealias StandInHost = (StandInRequest) -> StandInResponse

object StandInWeb {
    /**
     * Host name (or host + path prefix, which wins over its host) -> handler. Add a host here (or with [hosts]
     * `+=` before the app asks it).
     */
    val hosts: MutableMap<String, StandInHost> = ConcurrentHashMap(mapOf(
        "vidspark.to/api/vidora/v1/catalog" to VidsparkIndexHost::serve,
        "vixsrc.to/api/list" to VixSrcListHost::serve,
        "wsrv.nl" to ImageHost::serve,
        "image.tmdb.org" to ImageHost::serve,
        "images.metahub.space" to ImageHost::serve,
        "episodes.metahub.space" to ImageHost::serve,
        "api.themoviedb.org" to TmdbHost::serve,
        "v3-cinemeta.strem.io" to CinemetaHost::serve,
        "apphub.example" to AppHubHost::serve,
    ) + ProviderHosts.hosts + AnimeHosts.hosts + FirebaseHosts.hosts)

    private var server: ServerSocket? = null
    val port: Int get() = server?.localPort ?: -1

    /** Starts the proxy once (per class loader) and points the JVM's proxy and trust settings at it. */
    @Synchronized
    fun start(): StandInWeb {
        val s = server ?: ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { server = it; accept(it) }
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", s.localPort.toString())
        }
        StandInCa.installAsJvmTrustStore()
        return this
    }

    /** "code METHOD url" of each request served, in order. */
    val served = CopyOnWriteArrayList<String>()

    fun serve(request: StandInRequest): StandInResponse {
        val at = request.uri.host?.lowercase() + request.path
        val handler = hosts.entries.filter { at == it.key || at.startsWith(it.key + "/") }.maxByOrNull { it.key.length }?.value
        val response = try {
            handler?.invoke(request) ?: StandInResponse.notFound()
        } catch (e: Exception) {
            System.err.println("stand-in web: ${request.url}: $e")
            StandInResponse(500, e.toString().toByteArray(), "text/plain")
        }
        served += "${response.code} ${request.method} ${request.url}"
        return response
    }

    private val pool = Executors.newCachedThreadPool { Thread(it, "stand-in-web").apply { isDaemon = true } }

    private fun accept(server: ServerSocket) = pool.execute {
        while (!server.isClosed) {
            val s = try { server.accept() } catch (e: IOException) { break }
            pool.execute { runCatching { s.use { handle(it) } } }
        }
    }

    private fun handle(socket: Socket) {
        val raw = socket.getInputStream() // unbuffered: nothing after the CONNECT head may be swallowed
        val line = readLine(raw) ?: return
        val (method, target) = line.split(" ")
        if (method != "CONNECT") return serve(BufferedInputStream(raw), socket.getOutputStream(), null, line)
        readHeaders(raw)
        val host = target.substringBeforeLast(':')
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val tls = StandInCa.serverContext(host).socketFactory.createSocket(socket, host, target.substringAfterLast(':').toInt(), false) as SSLSocket
        tls.useClientMode = false
        tls.use { serve(BufferedInputStream(it.inputStream), it.outputStream, "https://$target".removeSuffix(":443")) }
    }

    /** Keep-alive loop over one connection; [origin] is set for tunnelled (origin-form) requests. */
    private fun serve(input: InputStream, out: OutputStream, origin: String?, firstLine: String? = null) {
        var line = firstLine ?: readLine(input)
        while (!line.isNullOrEmpty()) {
            val (method, target) = line.split(" ")
            val headers = readHeaders(input)
            val response = serve(StandInRequest(method, if (origin != null) origin + target else target, headers, readBody(input, headers)))
            // The reason phrase is only ever "OK" below 400 and "Error" from 400 up, so a 404 goes
            // out as "404 Error" rather than the standard "Not Found". HttpURLConnection and
            // OkHttp act on the numeric code.
            out.write(("HTTP/1.1 ${response.code} ${if (response.code < 400) "OK" else "Error"}\r\nContent-Type: ${response.contentType}\r\n" +
                response.headers.entries.joinToString("") { "${it.key}: ${it.value}\r\n" } +
                "Content-Length: ${response.body.size}\r\n\r\n").toByteArray())
            if (method != "HEAD") out.write(response.body)
            out.flush()
            line = readLine(input)
        }
    }

    /** The request body: Content-Length bytes, or the chunks of a chunked body. */
    private fun readBody(input: InputStream, headers: Map<String, String>): ByteArray {
        headers["content-length"]?.toInt()?.let { return input.readNBytes(it) }
        if (headers["transfer-encoding"]?.contains("chunked") != true) return ByteArray(0)
        val body = ByteArrayOutputStream()
        while (true) {
            val size = readLine(input).orEmpty().substringBefore(';').trim().toIntOrNull(16) ?: 0
            if (size == 0) {
                while (!readLine(input).isNullOrEmpty()) Unit // trailers
                return body.toByteArray()
            }
            body.write(input.readNBytes(size))
            readLine(input)
        }
    }

    private fun readHeaders(input: InputStream): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        while (true) {
            val h = readLine(input)
            if (h.isNullOrEmpty()) return headers
            // A header name sent twice keeps only its last value here, whereas HTTP reads most
            // repeated fields as one comma-joined list.
            headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
        }
    }

    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return if (buf.size() == 0) null else buf.toString(Charsets.ISO_8859_1)
            if (b == '\n'.code) return buf.toString(Charsets.ISO_8859_1).removeSuffix("\r")
            buf.write(b)
        }
    }
}

/**
 * The stand-in CA, kept under target/ so that every Robolectric sandbox of the JVM uses the same one, a trust
 * store holding only it, and a leaf certificate per asked host.
 */
object StandInCa {
    private val PASSWORD = "changeit".toCharArray()
    private val caFile = File("target/stand-in-ca/ca.jks")
    private val trustStore = File("target/stand-in-ca/truststore.jks")
    private val serial = AtomicLong(System.currentTimeMillis())
    private val caKey: PrivateKey
    private val caCert: X509Certificate

    init {
        synchronized(StandInCa::class.java.name.intern()) {
            val ks = KeyStore.getInstance("JKS")
            if (caFile.exists()) {
                caFile.inputStream().use { ks.load(it, PASSWORD) }
            } else {
                val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
                val cert = sign("Stand-in CA", kp.public, kp.private, host = null)
                ks.load(null, null)
                ks.setKeyEntry("ca", kp.private, PASSWORD, arrayOf(cert))
                caFile.parentFile.mkdirs()
                caFile.outputStream().use { ks.store(it, PASSWORD) }
                val ts = KeyStore.getInstance("JKS").apply { load(null, null); setCertificateEntry("ca", cert) }
                trustStore.outputStream().use { ts.store(it, PASSWORD) }
            }
            caKey = ks.getKey("ca", PASSWORD) as PrivateKey
            caCert = ks.getCertificate("ca") as X509Certificate
        }
    }

    /**
     * JVM-wide trust in this CA: the properties serve each new TrustManagerFactory (OkHttp makes one per client);
     * SSLContext's default and HttpsURLConnection's factory are cached once per JVM, so they are replaced too.
     */
    fun installAsJvmTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
        System.setProperty("javax.net.ssl.trustStoreType", "JKS")
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
        val context = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        // A socket made now sets up the JDK's TLS tables (once per JVM) with the providers of now: made later, after
        // Robolectric has put Conscrypt first, they fail on the JDK's binary-field curves.
        context.socketFactory.createSocket().close()
    }

    private val contexts = ConcurrentHashMap<String, SSLContext>()

    fun serverContext(host: String): SSLContext = contexts.getOrPut(host) {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val leaf = sign(host, kp.public, caKey, host)
        val ks = KeyStore.getInstance("JKS").apply { load(null, null); setKeyEntry("leaf", kp.private, PASSWORD, arrayOf(leaf, caCert)) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** An X.509 v3 certificate for [host] (or the CA itself when null), signed by [issuerKey]. */
    private fun sign(name: String, key: PublicKey, issuerKey: PrivateKey, host: String?): X509Certificate {
        val alg = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val ext = ExtensionsGenerator()
        if (host == null) {
            ext.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            ext.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
        } else {
            val ip = host.all { it.isDigit() || it == '.' }
            ext.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
            ext.addExtension(Extension.subjectAlternativeName, false,
                GeneralNames(GeneralName(if (ip) GeneralName.iPAddress else GeneralName.dNSName, host)))
            ext.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
        }
        val now = System.currentTimeMillis()
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(serial.incrementAndGet()))
            setSignature(alg)
            setIssuer(X500Name("CN=Stand-in CA"))
            setStartDate(Time(Date(now - 86_400_000L)))
            // Leaf and CA certificates alike run ten years from one day back. Publicly trusted
            // server certificates are limited to a little over a year, a limit the JVM's own
            // checks do not apply.
            setEndDate(Time(Date(now + 3650 * 86_400_000L)))
            setSubject(X500Name("CN=$name"))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.encoded))
            setExtensions(ext.generate())
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(issuerKey); update(tbs.getEncoded(ASN1Encoding.DER)); sign()
        }
        val der = DERSequence(arrayOf(tbs, alg, DERBitString(signature))).getEncoded(ASN1Encoding.DER)
        return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    }
}
