/*
 * String helpers for scraping HTML pages and matching titles, plus small builders for JSON error
 * results. Text cleanup runs from stripTags into decodeEntities, so tag removal, whitespace
 * collapsing and entity decoding happen in that order. norm feeds diceCoeff, which compares titles
 * while ignoring case, spacing and punctuation.
 */
package tv.lumen.browse.data.anivexa.engine

import java.util.Locale
import org.json.JSONObject

object ProviderUtils {
    /**
     * Numeric entities are decoded before the named ones, and "&amp;" is replaced before "&lt;"
     * and "&gt;", so "&amp;lt;" comes out as "<".
     */
    fun decodeEntities(s: String): String = s
        .replace(Regex("&#(\\d+);")) { m -> m.groupValues[1].toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) } ?: m.value }
        .replace(Regex("&#x([0-9a-f]+);", RegexOption.IGNORE_CASE)) { m -> m.groupValues[1].toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) } ?: m.value }
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .trim()

    /**
     * Tags become a space before whitespace is collapsed, so adjacent text never fuses. Entities
     * are decoded after tags are stripped, so an encoded "&lt;b&gt;" stays in the result as
     * literal "<b>".
     */
    fun stripTags(html: String): String =
        html.replace(Regex("<[^>]*>"), " ").let { decodeEntities(it.replace(Regex("\\s+"), " ")) }

    /**
     * Only the first name= match is used, whichever quote style it has. A missing attribute yields
     * an empty string rather than null.
     */
    fun attr(tag: String, name: String): String {
        val r = Regex("$name=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
        return decodeEntities(r.find(tag)?.groupValues?.get(1).orEmpty())
    }

    /**
     * Letters are lowercased before filtering, so letters outside a–z, such as accented ones, are
     * dropped and not kept.
     */
    fun norm(s: String): String = s.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")

    /**
     * Gives the Dice similarity of the two normalized strings' bigram multisets. For example,
     * "night" and "nacht" share only "ht", so the result is 2·1/(5+5−2) = 0.25.
     */
    fun diceCoeff(a: String, b: String): Double {
        val na = norm(a); val nb = norm(b)
        // This runs before the length check, so two strings that both normalize to empty score
        // 1.0, not 0.0.
        if (na == nb) return 1.0
        if (na.length < 2 || nb.length < 2) return 0.0
        val map = hashMapOf<String, Int>()
        for (i in 0 until na.length - 1) {
            val bg = na.substring(i, i + 2); map[bg] = (map[bg] ?: 0) + 1
        }
        var hit = 0
        for (i in 0 until nb.length - 1) {
            val bg = nb.substring(i, i + 2)
            // Each bigram is used up once it matches, so a repeated bigram in b counts only as
            // often as it occurs in a.
            if ((map[bg] ?: 0) > 0) { map[bg] = map[bg]!! - 1; hit++ }
        }
        return (2.0 * hit) / (na.length + nb.length - 2)
    }

    /**
     * The status goes into the body under "_status", with 404 as the default.
     */
    fun jsonError(message: String, status: Int = 404): JSONObject =
        JSONObject().put("error", message).put("_status", status)

    fun jsonOk(data: JSONObject): JSONObject = data
}
