/*
 * Keeps a rolling in-memory log of session events mirrored to a file, records uncaught exceptions
 * with recent events into a crash file, and uploads both to Firestore. install must run first: it
 * sets appRef, which the event file write and both uploads need, restores saved events and chains
 * the crash handler. startPeriodicUpload then runs a background loop that sends any pending crash
 * as its own document and merges a per-device diagnostics document. The dirty flag lets unforced
 * diagnostics uploads skip when nothing was logged, and lock guards the event deque shared by
 * logging, crash capture and uploads.
 */
package tv.lumen.browse.core

import android.app.Application
import android.content.Context
import android.os.Build
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import tv.lumen.browse.data.AuthStore
import tv.lumen.browse.data.UserLibrary
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Local crash capture + remote diagnostics for support (uploaded to Firebase Firestore).
 * Covers app crashes and session events.
 */
object CrashLogger {
    private const val LOG_NAME = "crash.log"
    private const val EVENTS_NAME = "session_events.log"
    private const val PREFS_NAME = "lumen_diag"
    private const val KEY_DEVICE_ID = "device_id"
    /**
     * 262144 bytes; appendCrash deletes the crash file once it exceeds this, so crashes that never
     * upload can't grow it without bound.
     */
    private const val MAX_BYTES = 256 * 1024
    private const val MAX_EVENTS = 150
    private const val UPLOAD_INTERVAL_MS = 5 * 60 * 1000L

    private val lock = Any()
    /**
     * Bounded FIFO: logEvent drops the oldest entry once size reaches MAX_EVENTS. ArrayDeque is
     * not thread-safe, so every access goes through lock.
     */
    private val events = ArrayDeque<String>(MAX_EVENTS)

    @Volatile
    private var appRef: Application? = null

    @Volatile
    private var uploadScope: CoroutineScope? = null

    @Volatile
    private var lastCatalogSummary: String = ""
    /**
     * dirty is set by each logEvent and by a failed diagnostics write, and cleared when a snapshot
     * is taken; loopStarted lets the upload loop launch at most once.
     */
    private val dirty = AtomicBoolean(false)
    private val loopStarted = AtomicBoolean(false)

    @Volatile
    private var cachedDeviceId: String? = null

    fun install(app: Application) {
        appRef = app
        val deviceId = deviceId(app)
        // Saved events are restored before the open event is logged, so that event lands after
        // them and the following file rewrite keeps them.
        loadSavedEvents(app)
        logEvent("app", "open v1.5.9 (36) ${Build.MANUFACTURER} ${Build.MODEL} api=${Build.VERSION.SDK_INT} ram=${DeviceCompat.totalRamMb(app)}MB id=${deviceId.take(8)}")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Flush pending sync and write the crash to disk before handing off to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { UserLibrary.flushCloudSyncOnCrash() }
            // Each step sits in runCatching so a failure in one never stops the crash from
            // reaching the previous handler.
            runCatching { appendCrash(app, thread, throwable) }
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun startPeriodicUpload(scope: CoroutineScope) {
        uploadScope = scope
        // Later calls only replace uploadScope for flushNow; the loop keeps running on the first
        // scope.
        if (!loopStarted.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            // First pass after 6 seconds is forced, then every 300000 ms unforced; failures are
            // swallowed here and retried on the next tick.
            delay(6000)
            runCatching { uploadPendingCrash() }
            runCatching { uploadDiagnostics(force = true) }
            while (isActive) {
                delay(UPLOAD_INTERVAL_MS)
                runCatching { uploadPendingCrash() }
                runCatching { uploadDiagnostics(force = false) }
            }
        }
    }

    fun logEvent(category: String, detail: String) {
        // A fresh SimpleDateFormat per call because it isn't thread-safe. Newlines are flattened
        // and detail capped at 240 characters so each event stays one line, which loadSavedEvents
        // relies on when splitting the file.
        val line = "[${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}] $category: ${detail.replace("\n", " ").trim().take(240)}"
        synchronized(lock) {
            if (events.size >= MAX_EVENTS) events.removeFirst()
            events.addLast(line)
            dirty.set(true)
            appRef?.let {
                // The whole deque is rewritten on the caller's thread for every event, so the file
                // matches memory; write errors are ignored.
                runCatching { File(it.filesDir, EVENTS_NAME).writeText(events.joinToString("\n")) }
            }
        }
    }

    fun recordCatalogSummary(summary: String) {
        // Stored at up to 400 characters for deviceInfoMap, while the event line trims it further
        // to 240.
        lastCatalogSummary = summary.take(400)
        logEvent("catalog", lastCatalogSummary)
    }

    fun flushNow() {
        val scope = uploadScope ?: return
        // Does nothing until startPeriodicUpload has supplied a scope; forced, so it uploads even
        // when not dirty.
        scope.launch(Dispatchers.IO) { runCatching { uploadDiagnostics(force = true) } }
    }

    fun logPath(app: Application): String = File(app.filesDir, LOG_NAME).absolutePath

    fun supportId(context: Context): String =
        deviceId(context).take(6).uppercase(Locale.US)

    private fun deviceId(context: Context): String {
        cachedDeviceId?.let { return it }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored blank value falls through and is replaced by a new id.
        prefs.getString(KEY_DEVICE_ID, null)?.trim()?.also { if (it.isNotEmpty()) { cachedDeviceId = it; return it } }
        // The UUID's 32 hex characters without dashes, cut to 16.
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        cachedDeviceId = id
        return id
    }

    private fun loadSavedEvents(app: Application) {
        runCatching {
            val file = File(app.filesDir, EVENTS_NAME)
            if (!file.exists() || file.length() <= 0L) return
            // Keeps the last 145 lines, leaving room for 5 new events before the cap starts
            // dropping old ones.
            val lines = file.readLines().filter { it.isNotBlank() }.takeLast(MAX_EVENTS - 5)
            synchronized(lock) {
                events.clear()
                lines.forEach { events.addLast(it) }
            }
        }
    }

    private fun deviceInfoMap(app: Application): HashMap<String, Any> {
        // Each auth lookup is wrapped so a failure yields false or empty instead of aborting the
        // upload.
        val loggedIn = runCatching { AuthStore.isLoggedIn() }.getOrDefault(false)
        val uid = runCatching { FirebaseAuth.getInstance().currentUser?.uid }.getOrNull().orEmpty()
        val email = runCatching { AuthStore.email() }.getOrNull().orEmpty()
        return hashMapOf<String, Any>(
            "deviceId" to deviceId(app),
            "supportId" to supportId(app),
            "manufacturer" to (Build.MANUFACTURER ?: ""),
            "model" to (Build.MODEL ?: ""),
            "brand" to (Build.BRAND ?: ""),
            "device" to (Build.DEVICE ?: ""),
            "hardware" to (Build.HARDWARE ?: ""),
            "api" to Build.VERSION.SDK_INT,
            "androidVersion" to (Build.VERSION.RELEASE ?: ""),
            "abi" to Build.SUPPORTED_ABIS.joinToString(","),
            "ramMb" to DeviceCompat.totalRamMb(app),
            "leanback" to DeviceCompat.hasLeanback(app),
            "appVersion" to "1.5.9",
            "versionCode" to 36,
            "signedIn" to loggedIn,
            "updatedAt" to System.currentTimeMillis(),
            "updatedAtIso" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
        ).apply {
            // Added only when non-blank, so empty strings are never written over stored values.
            if (uid.isNotBlank()) put("uid", uid)
            if (email.isNotBlank()) put("email", email)
            if (lastCatalogSummary.isNotBlank()) put("catalogSummary", lastCatalogSummary)
        }
    }

    suspend fun uploadDiagnostics(force: Boolean) {
        val app = appRef ?: return
        // Unforced calls return when nothing has been logged since the last snapshot.
        if (!force && !dirty.get()) return
        val snapshot = synchronized(lock) {
            dirty.set(false)
            events.toList()
        }
        val payload = deviceInfoMap(app).apply {
            put("events", snapshot)
            put("eventCount", snapshot.size)
        }
        // Merge keeps fields from earlier writes that this payload leaves out, such as uid or
        // email when signed out.
        // Dirty is cleared when the snapshot is taken, so events logged during the write keep it
        // set. If the write fails, await throws, dirty is set again and the next tick retries.
        try {
            // Document id is the device id, so each device has a single diagnostics document.
            FirebaseFirestore.getInstance()
                .collection("diagnostics")
                .document(deviceId(app))
                .set(payload, SetOptions.merge())
                .await()
        } catch (e: Throwable) {
            dirty.set(true)
            throw e
        }
    }

    suspend fun uploadPendingCrash() {
        val app = appRef ?: return
        val file = File(app.filesDir, LOG_NAME)
        // Nothing to send when the file is missing or empty.
        if (!file.exists() || file.length() <= 0L) return
        // An unreadable file is treated as blank and deleted below.
        val crashText = runCatching { file.readText() }.getOrDefault("").trim()
        if (crashText.isBlank()) {
            runCatching { file.delete() }
            return
        }
        // Last 60 events at upload time, which may belong to the new session rather than the one
        // that crashed.
        val snapshot = synchronized(lock) { events.toList().takeLast(60) }
        val payload = deviceInfoMap(app).apply {
            // Crash text capped at 32000 characters.
            put("crashLog", crashText.take(32_000))
            put("recentEvents", snapshot)
        }
        // The millisecond suffix gives every crash upload its own document; set without merge.
        val docId = "${deviceId(app)}_${System.currentTimeMillis()}"
        FirebaseFirestore.getInstance()
            .collection("crashes")
            .document(docId)
            .set(payload)
            .await()
        // Reached only after await succeeds; a failed write throws first, leaving the file for the
        // next attempt.
        runCatching { file.delete() }
    }

    private fun appendCrash(app: Application, thread: Thread, throwable: Throwable) {
        val file = File(app.filesDir, LOG_NAME)
        // length() is 0 for a missing file; e.g. a 300000-byte file is deleted and this crash
        // starts a new one, while a 200000-byte file is appended to.
        if (file.length() > MAX_BYTES) {
            file.delete()
        }
        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // Last 40 events captured at crash time, before the process dies.
        val recent = synchronized(lock) { events.toList().takeLast(40) }
        // Appended, so several crashes before an upload build up under their own time headers and
        // go out together as one crash document.
        file.appendText(
            buildString {
                appendLine("--- $time ---")
                appendLine("thread=${thread.name}")
                appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
                appendLine("api=${Build.VERSION.SDK_INT} abi=${Build.SUPPORTED_ABIS.joinToString()}")
                appendLine("ramMb=${DeviceCompat.totalRamMb(app)} leanback=${DeviceCompat.hasLeanback(app)}")
                appendLine("app=1.5.9 (36)")
                if (recent.isNotEmpty()) {
                    appendLine("lastEvents:")
                    recent.forEach { appendLine("  $it") }
                }
                append(sw.toString())
                append('\n')
            },
        )
    }
}
