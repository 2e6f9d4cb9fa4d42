/*
 * Imports subtitle files for playback: it finds storage roots, lists folders, and reads a single
 * subtitle or a .zip of subtitles. Every path ends in finalizeSingleSubtitle, which runs these
 * steps in order: decode the bytes into UTF-8 text with LF line endings, check a format signature,
 * parse cues with Media3, then write the text into a private cache folder. Zip imports first
 * extract matching entries into a timestamped subfolder of that cache. With several entries they
 * return the choices, and the caller later passes the one picked to importExtractedChoice. The
 * cache is shared by all imports and is trimmed before each write.
 */
package tv.lumen.browse.data.subtitles

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import androidx.annotation.OptIn
import androidx.core.content.ContextCompat
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.zip.ZipInputStream

object SubtitleImporter {

    /**
     * Limit of 10 MiB, applied both to a whole input file and to each extracted zip entry.
     */
    const val MAX_FILE_BYTES = 10L * 1024 * 1024
    private const val MAX_ZIP_ENTRIES = 64
    /**
     * Budget for the summed decompressed size of all entries read from one archive, separate from
     * the per-entry limit.
     */
    private const val MAX_ZIP_UNCOMPRESSED_BYTES = 25L * 1024 * 1024

    /**
     * Cache limits enforced by pruneCacheDir. Each zip extraction folder counts as one entry, with
     * its size summed recursively.
     */
    private const val MAX_CACHE_FILES = 16
    private const val MAX_CACHE_BYTES = 20L * 1024 * 1024
    private const val CACHE_DIR_NAME = "imported_subs"

    val SUPPORTED_SUBTITLE_EXTS = setOf("srt", "vtt", "ass", "ssa")
    val ALL_BROWSE_EXTS: Set<String> = SUPPORTED_SUBTITLE_EXTS + "zip"

    /**
     * Directories always pass so the user can navigate into them; files pass only with a subtitle
     * or zip extension, in any letter case.
     */
    fun isSupportedBrowseFile(file: File): Boolean {
        if (file.isDirectory) return true
        return file.extension.lowercase(Locale.ROOT) in ALL_BROWSE_EXTS
    }

    fun isSupportedSubtitleExt(ext: String): Boolean =
        ext.lowercase(Locale.ROOT) in SUPPORTED_SUBTITLE_EXTS

    fun isSupportedUploadExt(ext: String): Boolean =
        ext.lowercase(Locale.ROOT) in ALL_BROWSE_EXTS

    /**
     * Anything other than vtt, ass or ssa, including an unknown extension, maps to SubRip.
     */
    fun mimeForExtension(ext: String): String = when (ext.lowercase(Locale.ROOT)) {
        "vtt" -> MimeTypes.TEXT_VTT
        "ssa", "ass" -> MimeTypes.TEXT_SSA
        else -> MimeTypes.APPLICATION_SUBRIP
    }

    /**
     * On API 33+ only All files access counts. On API 30–32 either that or the legacy read
     * permission is enough. Below 30 only the runtime permission is checked.
     */
    fun hasStorageReadPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                Environment.isExternalStorageManager()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager() ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
        }
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True below API 33, the only levels where asking for READ_EXTERNAL_STORAGE is attempted here.
     */
    fun canRequestLegacyReadPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU

    /**
     * On Android 11+ without All files access, returns true when the directory
     * can't be listed or appears empty.
     */
    fun isScopedStorageRestricted(directory: File): Boolean {
        // Scoped storage does not apply before API 30, and All files access removes it, so both
        // cases report unrestricted without touching the directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        if (Environment.isExternalStorageManager()) return false
        val list = runCatching { directory.listFiles() }.getOrNull()
        return list.isNullOrEmpty()
    }

    /**
     * Builds an ordered list of roots: Downloads, the primary external storage, removable or
     * non-primary volumes (each followed by its Download subfolder if present), then readable
     * mounts under /storage.
     */
    fun discoverStorageRoots(context: Context): List<StorageRoot> {
        val roots = mutableListOf<StorageRoot>()
        val seen = HashSet<String>()

        fun addRoot(label: String, file: File?) {
            if (file == null || !file.exists() || !file.isDirectory) return
            // Deduplicates by canonical path, so the same volume reached through different paths
            // appears once, under the label of its first sighting.
            val key = runCatching { file.canonicalPath }.getOrNull() ?: file.absolutePath
            if (seen.add(key)) roots.add(StorageRoot(label, file))
        }

        @Suppress("DEPRECATION")
        addRoot("Downloads", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
        addRoot("Internal Storage", Environment.getExternalStorageDirectory())

        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
        // StorageManager.getStorageVolumes exists from API 24, so older devices rely only on the
        // fixed paths and the /storage scan.
        if (storageManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val volumes = storageManager.storageVolumes
            for (volume in volumes) {
                val directory = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    volume.directory
                } else {
                    // Before API 30 the volume directory is read through reflection. If the method
                    // is missing or throws, the volume is skipped by the continue below.
                    runCatching {
                        volume.javaClass.getMethod("getPathFile").invoke(volume) as? File
                    }.getOrNull()
                } ?: continue

                // The system description is used when it is non-blank; otherwise the fallback
                // label depends on whether the volume is removable.
                val description = runCatching { volume.getDescription(context) }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: if (volume.isRemovable) "USB Storage" else "Storage"

                // Only removable or non-primary volumes are added here.
                if (volume.isRemovable || !volume.isPrimary) {
                    addRoot(description, directory)
                    val usbDownload = File(directory, "Download")
                    if (usbDownload.isDirectory) {
                        addRoot("$description \u00B7 Download", usbDownload)
                    }
                }
            }
        }

        // Readable mount points under /storage, labelled as USB.
        runCatching { File("/storage").listFiles() }.getOrNull()?.forEach { mount ->
            if (!mount.isDirectory) return@forEach
            val name = mount.name
            // These entries are skipped by name; any other readable directory is listed with its
            // folder name as the label.
            if (name == "emulated" || name == "self") return@forEach
            if (mount.canRead()) {
                addRoot("USB ($name)", mount)
            }
        }

        return roots
    }

    /**
     * Lists folders and supported subtitle/.zip files (non-recursive).
     * Second value is true when the directory can't be listed.
     */
    fun listDirectory(directory: File): Pair<List<StorageEntry>, Boolean> {
        // A null or throwing listFiles yields an empty list with the flag true, so callers can
        // tell an unreadable folder from one with no matches.
        val raw = runCatching { directory.listFiles() }.getOrNull()
            ?: return emptyList<StorageEntry>() to true
        val entries = raw
            .asSequence()
            .filter { !it.name.startsWith(".") && isSupportedBrowseFile(it) }
            .map { file ->
                StorageEntry(
                    file = file,
                    name = file.name,
                    isDirectory = file.isDirectory,
                    sizeBytes = if (file.isFile) file.length() else 0L,
                    extension = if (file.isDirectory) "" else file.extension.lowercase(Locale.ROOT)
                )
            }
            .sortedWith(
                compareBy<StorageEntry> { !it.isDirectory }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
            )
            .toList()
        return entries to false
    }

    fun importFromFile(context: Context, file: File): SubtitleImportResult {
        if (!file.exists() || !file.isFile) {
            return SubtitleImportResult.Error("File not found.")
        }
        // Length is checked before reading so that oversized files are rejected without loading
        // them into memory.
        if (file.length() <= 0L) {
            return SubtitleImportResult.Error("Selected file is empty.")
        }
        if (file.length() > MAX_FILE_BYTES) {
            return SubtitleImportResult.Error("File exceeds 10 MB limit.")
        }
        val bytes = runCatching { file.readBytes() }.getOrElse {
            return SubtitleImportResult.Error("Unable to read file.")
        }
        // Only the file name is passed along; the extension in it chooses between the zip and
        // single-subtitle paths.
        return importFromBytes(context, bytes, file.name)
    }

    fun importFromBytes(
        context: Context,
        rawBytes: ByteArray,
        fileName: String
    ): SubtitleImportResult {
        val safeName = sanitizeName(fileName)
        if (rawBytes.isEmpty()) {
            return SubtitleImportResult.Error("File is empty.")
        }
        // Repeated here because byte arrays can arrive from callers other than importFromFile.
        if (rawBytes.size > MAX_FILE_BYTES) {
            return SubtitleImportResult.Error("File exceeds 10 MB limit.")
        }

        // The extension comes from the sanitized name. A name without a dot gives an empty
        // extension and falls through to the unsupported-format error.
        val ext = safeName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext == "zip") {
            return importZipBytes(context, rawBytes, safeName)
        }

        if (!isSupportedSubtitleExt(ext)) {
            return SubtitleImportResult.Error(
                "Unsupported format. Use .srt, .vtt, .ass, .ssa, or .zip."
            )
        }

        return finalizeSingleSubtitle(context, rawBytes, safeName, ext)
    }

    /**
     * Second step of a multi-entry zip import. It reads the file extracted earlier, so it fails if
     * the cache was cleared or pruned in between.
     */
    fun importExtractedChoice(
        context: Context,
        choice: ZipSubtitleChoice
    ): SubtitleImportResult {
        val cached = choice.cachedFile
        if (!cached.exists() || !cached.isFile) {
            return SubtitleImportResult.Error("Extracted subtitle is no longer available.")
        }
        val bytes = runCatching { cached.readBytes() }.getOrElse {
            return SubtitleImportResult.Error("Unable to read extracted subtitle.")
        }
        // Defaults to srt when the entry name has no dot.
        val ext = choice.entryName.substringAfterLast('.', "srt").lowercase(Locale.ROOT)
        return finalizeSingleSubtitle(context, bytes, choice.entryName, ext)
    }

    /**
     * Streams the archive and writes each accepted subtitle entry to extractRoot. One match is
     * imported at once and its folder deleted. Several are returned sorted by name, with the
     * folder kept for importExtractedChoice.
     */
    private fun importZipBytes(
        context: Context,
        zipBytes: ByteArray,
        archiveName: String
    ): SubtitleImportResult {
        val cacheRoot = cacheDir(context)
        // The folder name carries the current millisecond time so each archive gets its own
        // folder.
        val extractRoot = File(cacheRoot, "zip_${System.currentTimeMillis()}").apply { mkdirs() }
        val choices = mutableListOf<ZipSubtitleChoice>()
        var entryCount = 0
        var totalUncompressed = 0L

        // runCatching is inline, so the returns inside it, and the one in onFailure, leave
        // importZipBytes itself.
        runCatching {
            ZipInputStream(ByteArrayInputStream(zipBytes)).use { zis ->
                val prefix = extractRoot.canonicalPath + File.separator
                while (true) {
                    val entry = zis.nextEntry ?: break
                    entryCount++
                    if (entryCount > MAX_ZIP_ENTRIES) break
                    if (entry.isDirectory) {
                        zis.closeEntry()
                        continue
                    }
                    val entryName = entry.name.replace('\\', '/')
                    // Skips the resource-fork copies that macOS archivers add, which share the
                    // subtitle extension but hold no subtitle text.
                    if (entryName.contains("__MACOSX/") || entryName.substringAfterLast('/').startsWith("._")) {
                        zis.closeEntry()
                        continue
                    }
                    val ext = entryName.substringAfterLast('.', "").lowercase(Locale.ROOT)
                    if (!isSupportedSubtitleExt(ext)) {
                        zis.closeEntry()
                        continue
                    }

                    val baseName = sanitizeName(entryName.substringAfterLast('/'))
                    // The choices.size prefix keeps two entries with the same base name in
                    // different archive folders from overwriting each other, for example 0_sub.srt
                    // and 1_sub.srt.
                    val outFile = File(extractRoot, "${choices.size}_$baseName")
                    // Entries whose resolved path falls outside extractRoot are dropped without
                    // being written.
                    if (!outFile.canonicalPath.startsWith(prefix)) {
                        zis.closeEntry()
                        continue
                    }

                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(8192)
                    var entryBytes = 0L
                    while (true) {
                        val read = zis.read(chunk)
                        if (read <= 0) break
                        entryBytes += read
                        totalUncompressed += read
                        // Sizes are counted from the bytes actually read, not the header's
                        // declared size. Crossing either limit discards everything extracted so
                        // far and fails the whole import.
                        if (entryBytes > MAX_FILE_BYTES || totalUncompressed > MAX_ZIP_UNCOMPRESSED_BYTES) {
                            zis.closeEntry()
                            extractRoot.deleteRecursively()
                            return SubtitleImportResult.Error("Archive contents exceed size limit.")
                        }
                        buffer.write(chunk, 0, read)
                    }
                    zis.closeEntry()

                    val decoded = buffer.toByteArray()
                    // Entries that decompress to nothing are left out of the choices.
                    if (decoded.isEmpty()) continue
                    outFile.writeBytes(decoded)
                    choices.add(
                        ZipSubtitleChoice(
                            entryName = entryName.substringAfterLast('/'),
                            cachedFile = outFile,
                            mimeType = mimeForExtension(ext)
                        )
                    )
                }
            }
        }.onFailure {
            extractRoot.deleteRecursively()
            return SubtitleImportResult.Error("Corrupted or unreadable .zip archive.")
        }

        if (choices.isEmpty()) {
            extractRoot.deleteRecursively()
            return SubtitleImportResult.Error("No .srt, .vtt, .ass, or .ssa files found in archive.")
        }

        if (choices.size == 1) {
            // importExtractedChoice reads the cached file before the folder is deleted, so the
            // result's own copy lives elsewhere in the cache.
            val result = importExtractedChoice(context, choices.first())
            extractRoot.deleteRecursively()
            return result
        }

        return SubtitleImportResult.MultipleChoices(
            archiveName = archiveName,
            choices = choices.sortedBy { it.entryName.lowercase(Locale.ROOT) }
        )
    }

    /**
     * Shared final step for all imports. It decodes, validates and parses before anything is
     * written, so a failure leaves no file behind.
     */
    private fun finalizeSingleSubtitle(
        context: Context,
        rawBytes: ByteArray,
        displayName: String,
        ext: String
    ): SubtitleImportResult {
        val normalizedText = normalizeToUtf8(rawBytes)
            ?: return SubtitleImportResult.Error("Could not decode subtitle text encoding.")

        if (normalizedText.isBlank()) {
            return SubtitleImportResult.Error("Subtitle file contains no text.")
        }

        val mime = mimeForExtension(ext)
        // The check runs on the decoded text, because a signature such as the SubRip arrow cannot
        // be found reliably in UTF-16 bytes.
        if (!hasValidSignature(normalizedText, ext)) {
            return SubtitleImportResult.Error("File does not appear to be a valid .$ext subtitle.")
        }

        val utf8Bytes = normalizedText.toByteArray(Charsets.UTF_8)
        // A null result means Media3 threw or did not support the MIME type. An empty list means
        // parsing worked but produced no timed cues; each case gets its own message.
        val timeline = parseTimelineWithMedia3(utf8Bytes, mime)
            ?: return SubtitleImportResult.Error("Subtitle file is corrupted or has invalid timing cues.")
        if (timeline.isEmpty()) {
            return SubtitleImportResult.Error("No valid subtitle cues found in file.")
        }

        val cacheRoot = cacheDir(context)
        // Pruning runs before the new file is written, so the file just created is never a
        // deletion candidate.
        pruneCacheDir(cacheRoot)

        // For "Movie.en.srt" the stem is "Movie.en". That stem feeds the stored file name, the
        // label (first 36 characters), the id and the language guess.
        val cleanStem = displayName.substringBeforeLast('.').ifBlank { "Imported Subtitle" }
        val outputFile = File(
            cacheRoot,
            "sub_${System.currentTimeMillis()}_${sanitizeName(cleanStem)}.$ext"
        )
        return try {
            outputFile.writeBytes(utf8Bytes)
            val label = "Imported · ${cleanStem.take(36)}"
            SubtitleImportResult.Ready(
                ImportedSubtitle(
                    id = "imported-${System.currentTimeMillis()}-${cleanStem.hashCode()}",
                    label = label,
                    language = guessLanguageCode(cleanStem, normalizedText),
                    mimeType = mime,
                    file = outputFile,
                    timeline = timeline
                )
            )
        } catch (_: Throwable) {
            SubtitleImportResult.Error("Unable to store normalized subtitle.")
        }
    }

    /**
     * Returns cues sorted by start time. Any exception, or a format DefaultSubtitleParserFactory
     * does not support, gives null.
     */
    @OptIn(UnstableApi::class)
    fun parseTimelineWithMedia3(utf8Bytes: ByteArray, mimeType: String): List<CuesWithTiming>? {
        return runCatching {
            val factory: SubtitleParser.Factory = DefaultSubtitleParserFactory()
            val format = Format.Builder().setSampleMimeType(mimeType).build()
            if (!factory.supportsFormat(format)) {
                // A non-local return, so null leaves the function directly rather than becoming
                // the runCatching value.
                return null
            }
            val parser = factory.create(format)
            val timeline = mutableListOf<CuesWithTiming>()
            parser.parse(
                utf8Bytes,
                0,
                utf8Bytes.size,
                SubtitleParser.OutputOptions.allCues()
            ) { cue ->
                if (cue.cues.isNotEmpty() && cue.startTimeUs != androidx.media3.common.C.TIME_UNSET) {
                    timeline.add(cue)
                }
            }
            if (timeline.size > 1) {
                timeline.sortBy { it.startTimeUs }
            }
            timeline
        }.getOrNull()
    }

    /**
     * Detects the text encoding (BOM, UTF-16, UTF-8 or a legacy Windows charset) and
     * returns the decoded text with normalized line endings.
     */
    fun normalizeToUtf8(rawBytes: ByteArray): String? {
        if (rawBytes.isEmpty()) return null

        val decoded = when {
            rawBytes.size >= 3 &&
                rawBytes[0] == 0xEF.toByte() &&
                rawBytes[1] == 0xBB.toByte() &&
                rawBytes[2] == 0xBF.toByte() -> {
                // With a UTF-8 BOM, strict decoding is tried first and a lenient decode with
                // replacement characters is the fallback, so text with a BOM always decodes.
                decodeStrict(rawBytes, 3, rawBytes.size - 3, Charsets.UTF_8)
                    ?: String(rawBytes, 3, rawBytes.size - 3, Charsets.UTF_8)
            }

            rawBytes.size >= 2 &&
                rawBytes[0] == 0xFF.toByte() &&
                rawBytes[1] == 0xFE.toByte() -> {
                String(rawBytes, 2, rawBytes.size - 2, Charsets.UTF_16LE)
            }

            rawBytes.size >= 2 &&
                rawBytes[0] == 0xFE.toByte() &&
                rawBytes[1] == 0xFF.toByte() -> {
                String(rawBytes, 2, rawBytes.size - 2, Charsets.UTF_16BE)
            }

            // The BOM-less UTF-16 checks come before the UTF-8 attempt because ASCII text in
            // UTF-16 is also valid UTF-8 full of NUL characters.
            looksLikeBomlessUtf16Le(rawBytes) -> String(rawBytes, Charsets.UTF_16LE)
            looksLikeBomlessUtf16Be(rawBytes) -> String(rawBytes, Charsets.UTF_16BE)

            else -> {
                // Strict UTF-8 rejects malformed sequences, and that failure is what sends legacy
                // single-byte text to the charset scoring.
                decodeStrict(rawBytes, 0, rawBytes.size, Charsets.UTF_8)
                    ?: decodeBestLegacyCharset(rawBytes)
            }
        }

        // CRLF is replaced before lone CR, otherwise each CRLF would become two newlines. The BOM
        // is also stripped here in case it survived decoding.
        return decoded
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
    }

    /**
     * Returns null instead of replacement characters when the bytes are not valid in the charset.
     */
    private fun decodeStrict(bytes: ByteArray, offset: Int, length: Int, charset: Charset): String? {
        return runCatching {
            charset
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, offset, length))
                .toString()
        }.getOrNull()
    }

    /**
     * Samples up to 256 bytes. ASCII text in UTF-16LE has a zero at every odd index, for example
     * 48 00 69 00. With a full sample it needs at least 42 (256 / 6) odd-index zeros and at most 2
     * even-index zeros.
     */
    private fun looksLikeBomlessUtf16Le(bytes: ByteArray): Boolean {
        val sampleLen = minOf(bytes.size, 256)
        if (sampleLen < 8) return false
        var zerosOnOdd = 0
        var zerosOnEven = 0
        for (i in 0 until sampleLen) {
            if (bytes[i] == 0.toByte()) {
                if (i % 2 == 1) zerosOnOdd++ else zerosOnEven++
            }
        }
        return zerosOnOdd >= sampleLen / 6 && zerosOnEven <= 2
    }

    /**
     * Mirror of the little-endian check: big-endian ASCII puts the zero bytes at even indices.
     */
    private fun looksLikeBomlessUtf16Be(bytes: ByteArray): Boolean {
        val sampleLen = minOf(bytes.size, 256)
        if (sampleLen < 8) return false
        var zerosOnEven = 0
        var zerosOnOdd = 0
        for (i in 0 until sampleLen) {
            if (bytes[i] == 0.toByte()) {
                if (i % 2 == 0) zerosOnEven++ else zerosOnOdd++
            }
        }
        return zerosOnEven >= sampleLen / 6 && zerosOnOdd <= 2
    }

    private fun decodeBestLegacyCharset(bytes: ByteArray): String {
        // Bytes all below 0x80 are plain ASCII and decode the same in every candidate, so no
        // scoring is needed.
        if (bytes.none { it.toInt() and 0xFF >= 0x80 }) {
            return String(bytes, Charsets.UTF_8)
        }

        val candidates = listOf(
            "windows-1256",
            "windows-1252",
            "ISO-8859-1",
            "windows-1251",
            "windows-1250"
        )

        // Starts with MIN_VALUE, so the first candidate that decodes replaces the ISO-8859-1
        // fallback. Because the comparison is strict, ties keep the earlier candidate in list
        // order.
        var best = String(bytes, Charsets.ISO_8859_1)
        var bestScore = Int.MIN_VALUE

        for (name in candidates) {
            // Charsets the platform lacks are skipped rather than failing the import.
            val charset = runCatching { Charset.forName(name) }.getOrNull() ?: continue
            val text = runCatching { String(bytes, charset) }.getOrNull() ?: continue
            val score = scoreDecodedText(text, name)
            if (score > bestScore) {
                bestScore = score
                best = text
            }
        }
        return best
    }

    /**
     * Scores up to 16000 characters. Control characters and U+FFFD cost 20 each, and stray symbols
     * or general punctuation cost 3. The remainder rewards the script each charset is expected to
     * produce.
     */
    private fun scoreDecodedText(text: String, charsetName: String): Int {
        var score = 0
        val sample = minOf(text.length, 16000)
        var arabic = 0
        var arabicMarkers = 0
        var latinExt = 0
        var cyrillic = 0
        var asciiLetters = 0
        var punctuation = 0
        var replacement = 0

        for (i in 0 until sample) {
            val c = text[i]
            when {
                c == '\n' || c == '\r' || c == '\t' -> Unit
                c < ' ' || c == '\uFFFD' -> replacement++
                c in '\u0621'..'\u064A' -> {
                    arabic++
                    if (c in "اأإآلمنرويتسعفقهبك") arabicMarkers++
                }
                c in '\u0410'..'\u044F' -> cyrillic++
                c in 'A'..'Z' || c in 'a'..'z' -> asciiLetters++
                c in '\u00C0'..'\u017F' -> latinExt++
                c in '\u00A1'..'\u00BF' || c in '\u2000'..'\u206F' -> punctuation++
            }
        }

        score -= replacement * 20
        score -= punctuation * 3

        when (charsetName) {
            "windows-1256" -> {
                score += arabic + arabicMarkers * 4 - latinExt
                // Fewer than 8 Arabic or Cyrillic letters costs 50. For example, 5 Cyrillic
                // letters under windows-1251 score 15 − 50 = −35 before the penalties.
                if (arabic < 8) score -= 50
            }
            "windows-1251" -> {
                score += cyrillic * 3
                if (cyrillic < 8) score -= 50
            }
            else -> {
                score += latinExt * 3
                // Latin text keeps accented letters a minority among plain letters. When they
                // outnumber them, the bytes are more likely another script, so they count less.
                if (latinExt > asciiLetters) score -= latinExt
                // The small bonus lets windows-1252 beat an ISO-8859-1 decode that otherwise
                // scores the same.
                if (charsetName == "windows-1252") score += 2
            }
        }
        return score
    }

    private fun hasValidSignature(text: String, ext: String): Boolean {
        // The HTML check and the VTT and ASS/SSA checks look only at the first 8192 characters,
        // lowercased. SubRip, the else branch, searches the whole text for an arrow.
        val head = text.take(8192).lowercase(Locale.ROOT)
        if ("<html" in head || "<!doctype html" in head) return false
        return when (ext) {
            "vtt" -> text.trimStart().uppercase(Locale.ROOT).startsWith("WEBVTT") &&
                head.contains("-->")
            "ass", "ssa" -> head.contains("[script info]") ||
                head.contains("[events]") ||
                head.contains("dialogue:")
            else -> text.contains("-->")
        }
    }

    /**
     * Filename tokens are checked from last to first, so "Movie.en.fr" gives "fr". Without a known
     * token, Arabic-block characters in the first 4000 characters give "ar", Cyrillic gives "ru",
     * and anything else gives "en".
     */
    private fun guessLanguageCode(fileName: String, content: String): String {
        val lower = fileName.lowercase(Locale.ROOT)
        val tokens = lower.split('.', '_', '-', ' ', '[', ']', '(', ')').reversed()
        for (token in tokens) {
            when (token) {
                "en", "eng", "english" -> return "en"
                "ar", "ara", "arabic" -> return "ar"
                "fr", "fre", "fra", "french" -> return "fr"
                "de", "ger", "deu", "german" -> return "de"
                "es", "spa", "spanish" -> return "es"
                "it", "ita", "italian" -> return "it"
                "pt", "por", "portuguese" -> return "pt"
                "ru", "rus", "russian" -> return "ru"
                "ja", "jpn", "japanese" -> return "ja"
                "ko", "kor", "korean" -> return "ko"
                "zh", "chi", "chinese" -> return "zh"
                "hi", "hin", "hindi" -> return "hi"
            }
        }
        val sample = content.take(4000)
        if (sample.any { it in '\u0600'..'\u06FF' }) return "ar"
        if (sample.any { it in '\u0400'..'\u04FF' }) return "ru"
        return "en"
    }

    /**
     * Keeps only the last path segment and swaps any character outside letters, digits, dot,
     * underscore, space, hyphen and parentheses for "_". For example, "dir\\My Sub!.srt" becomes
     * "My Sub_.srt", and a blank result becomes "subtitle.srt".
     */
    private fun sanitizeName(name: String): String {
        val base = name.replace('\\', '/').substringAfterLast('/').trim()
        return base.replace(Regex("[^A-Za-z0-9._ \\-()]"), "_").ifBlank { "subtitle.srt" }
    }

    private fun cacheDir(context: Context): File =
        File(context.cacheDir, CACHE_DIR_NAME).apply { mkdirs() }

    private fun pruneCacheDir(dir: File) {
        // Oldest entries by modification time are deleted first until both the count and byte
        // limits hold. For example, 18 small files lose their two oldest. An entry that fails to
        // delete leaves the totals unchanged, and the loop moves on.
        val files = dir.listFiles()?.sortedBy { it.lastModified() } ?: return
        var totalBytes = files.sumOf { if (it.isFile) it.length() else dirSize(it) }
        var count = files.size
        for (file in files) {
            if (count <= MAX_CACHE_FILES && totalBytes <= MAX_CACHE_BYTES) break
            val size = if (file.isFile) file.length() else dirSize(file)
            if (file.deleteRecursively()) {
                totalBytes -= size
                count--
            }
        }
    }

    private fun dirSize(dir: File): Long = dir.walkTopDown()
        .filter { it.isFile }
        .sumOf { it.length() }

    /**
     * Removes every cached import and pending zip extraction. Failures are ignored.
     */
    fun clearSessionCache(context: Context) {
        runCatching {
            File(context.cacheDir, CACHE_DIR_NAME).deleteRecursively()
        }
    }

    /**
     * Uses integer division below 1 MiB and one decimal above it. For example, 1536 gives "1 KB"
     * and 1572864 gives "1.5 MB".
     */
    fun formatFileSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f))
    }
}
