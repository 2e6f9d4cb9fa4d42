/*
 * Decides whether a stream's audio language matches an expected language by reducing raw tags and
 * display names to two-letter codes with normalizeLang, which every other method calls. A server
 * name is checked against the keyword table, and an HLS master playlist is checked through its
 * EXT-X-MEDIA audio lines. probeSourcesLanguageCompatible picks one HLS source, fetches its
 * playlist through StreamDurationCheck and runs the playlist check. Every check returns true when
 * it cannot tell (blank expected language, no tracks, no playlist), so only a language that is
 * known and differs causes a rejection.
 */
package tv.lumen.browse.data

import android.util.Log
import java.util.Locale

object StreamLanguageCheck {
    private const val TAG = "LumenStreamLang"

    // e.g. #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aac",LANGUAGE="rus",NAME="Russian",DEFAULT=YES
    private val AUDIO_MEDIA_RE = Regex("""#EXT-X-MEDIA:[^\r\n]*TYPE=AUDIO[^\r\n]*""", RegexOption.IGNORE_CASE)
    /**
     * Only quoted values are captured, so an unquoted LANGUAGE or NAME attribute is not read.
     */
    private val LANG_ATTR_RE = Regex("""LANGUAGE="([^"]+)"""", RegexOption.IGNORE_CASE)
    private val NAME_ATTR_RE = Regex("""NAME="([^"]+)"""", RegexOption.IGNORE_CASE)

    // server display names → ISO 639-1
    private val LANG_TOKENS: List<Pair<String, Regex>> = listOf(
        "ru" to Regex("""\b(rus|russian|ru)\b|русск""", RegexOption.IGNORE_CASE),
        "hi" to Regex("""\b(hin|hindi)\b|हिन्दी""", RegexOption.IGNORE_CASE),
        "es" to Regex("""\b(spa|spanish|espanol|español|latino|castellano|es)\b""", RegexOption.IGNORE_CASE),
        "fr" to Regex("""\b(fre|fra|french|français|francais|vf|vff|fr)\b""", RegexOption.IGNORE_CASE),
        "de" to Regex("""\b(ger|deu|german|deutsch|de)\b""", RegexOption.IGNORE_CASE),
        "it" to Regex("""\b(ita|italian|italiano|it)\b""", RegexOption.IGNORE_CASE),
        "pt" to Regex("""\b(por|portuguese|português|portugues|dublado|pt)\b""", RegexOption.IGNORE_CASE),
        "ar" to Regex("""\b(ara|arabic)\b|العربية""", RegexOption.IGNORE_CASE),
        "tr" to Regex("""\b(tur|turkish|türkçe|turkce)\b""", RegexOption.IGNORE_CASE),
        "pl" to Regex("""\b(pol|polish|polski|lektor)\b""", RegexOption.IGNORE_CASE),
        "uk" to Regex("""\b(ukr|ukrainian)\b|україн""", RegexOption.IGNORE_CASE),
        "ja" to Regex("""\b(jpn|japanese|ja)\b|日本語""", RegexOption.IGNORE_CASE),
        "ko" to Regex("""\b(kor|korean|ko)\b|한국어""", RegexOption.IGNORE_CASE),
        "zh" to Regex("""\b(chi|zho|chinese|mandarin|cantonese|zh)\b|中文""", RegexOption.IGNORE_CASE),
        "en" to Regex("""\b(eng|english|en)\b""", RegexOption.IGNORE_CASE),
    )

    /**
     * Returns a two-letter code or "" for unknown; for example "en-US" gives head "en" and returns
     * "en", and "pt_BR" returns "pt".
     */
    fun normalizeLang(raw: String?): String {
        val t = raw.orEmpty().trim().lowercase(Locale.ROOT)
        // Undetermined, multiple and non-linguistic tags become "", which every caller treats as
        // "do not check".
        if (t.isBlank() || t == "und" || t == "unknown" || t == "mul" || t == "zxx") return ""
        val head = t.substringBefore('-').substringBefore('_')
        return when (head) {
            "ru", "rus", "russian" -> "ru"
            "hi", "hin", "hindi" -> "hi"
            "es", "spa", "spanish" -> "es"
            "fr", "fre", "fra", "french" -> "fr"
            "de", "ger", "deu", "german" -> "de"
            "it", "ita", "italian" -> "it"
            "pt", "por", "portuguese" -> "pt"
            "ar", "ara", "arabic" -> "ar"
            "tr", "tur", "turkish" -> "tr"
            "pl", "pol", "polish" -> "pl"
            "uk", "ukr", "ukrainian" -> "uk"
            "ja", "jpn", "japanese" -> "ja"
            "ko", "kor", "korean" -> "ko"
            "zh", "zho", "chi", "chinese" -> "zh"
            "en", "eng", "english" -> "en"
            else -> {
                // Tokens are matched against the whole trimmed text, and the first entry in table
                // order wins; for example "english dub" misses the exact cases and matches the
                // "en" pattern, and "latino" gives "es".
                for ((code, re) in LANG_TOKENS) {
                    if (re.containsMatchIn(t)) return code
                }
                // Any other two-letter ASCII head passes through unchanged, such as "nl"; anything
                // longer returns "".
                if (head.length == 2 && head.all { it in 'a'..'z' }) head else ""
            }
        }
    }

    /** Heuristic: does the server name look compatible with the expected audio language? */
    fun isServerNameCompatible(serverName: String, expectedLang: String): Boolean {
        val want = normalizeLang(expectedLang)
        if (want.isBlank() || serverName.isBlank()) return true
        val hay = serverName.lowercase(Locale.ROOT)
        // A name can mention several languages, and it is compatible if any of them equals the
        // wanted one; for example "Multi English/Spanish" gives {es, en}, which accepts "es".
        val hayCodes = linkedSetOf<String>()
        for ((code, re) in LANG_TOKENS) {
            if (re.containsMatchIn(hay)) hayCodes.add(code)
        }
        // If the name has no language keyword, for example "Server 2", nothing can be judged and
        // the name is accepted.
        if (hayCodes.isEmpty()) return true
        return want in hayCodes
    }

    fun extractHlsAudioLanguages(masterPlaylist: String): Set<String> {
        if (masterPlaylist.isBlank()) return emptySet()
        val langs = linkedSetOf<String>()
        for (line in AUDIO_MEDIA_RE.findAll(masterPlaylist)) {
            val text = line.value
            val lang = LANG_ATTR_RE.find(text)?.groupValues?.getOrNull(1)
            val name = NAME_ATTR_RE.find(text)?.groupValues?.getOrNull(1)
            // LANGUAGE wins, and NAME is used only when LANGUAGE is missing or normalizes to "".
            // The linked set keeps first-seen order and drops duplicates, so two "eng" tracks
            // yield one "en".
            val code = normalizeLang(lang).ifBlank { normalizeLang(name) }
            if (code.isNotBlank()) langs.add(code)
        }
        return langs
    }

    /**
     * The playlist must offer the expected audio language.
     * Returns false when audio tracks are declared but none matches.
     */
    fun isPlaylistLanguageCompatible(masterPlaylist: String, expectedLang: String): Boolean {
        // Normalizing here lets "English" or "eng" compare equal to the codes in the set.
        val want = normalizeLang(expectedLang)
        if (want.isBlank()) return true
        val audioLangs = extractHlsAudioLanguages(masterPlaylist)
        if (audioLangs.isEmpty()) return true // no audio tags declared — can't verify
        return want in audioLangs
    }

    /** Fetch the first HLS playlist (preferring adaptive ones) and verify its audio language matches expectedLang. */
    fun probeSourcesLanguageCompatible(
        sources: List<PlaybackSource>,
        expectedLang: String,
    ): Boolean {
        val want = normalizeLang(expectedLang)
        if (want.isBlank() || sources.isEmpty()) return true
        // Prefers an adaptive HLS source, then any HLS source with a URL, comparing the format
        // without regard to case. If there is no HLS source, the check passes.
        val hls = sources.firstOrNull { it.format.equals("HLS", true) && it.isAdaptive && it.url.isNotBlank() }
            ?: sources.firstOrNull { it.format.equals("HLS", true) && it.url.isNotBlank() }
            ?: return true
        // If the fetch returns null, the sources are accepted rather than rejected.
        val master = StreamDurationCheck.fetchPlaylistText(hls.url, hls.headers) ?: return true
        val ok = isPlaylistLanguageCompatible(master, want)
        if (!ok) {
            // Languages are extracted again only to build this warning, so this happens only on a
            // mismatch.
            Log.w(
                TAG,
                "HLS audio language mismatch provider=${hls.provider} expected=$want found=${extractHlsAudioLanguages(master)}",
            )
        }
        return ok
    }
}
