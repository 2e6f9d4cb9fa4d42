/*
 * Ranks captions by language only: those whose normalized language is "english" sort first, all
 * others after, and two captions of equal rank compare as equal.
 */
package tv.lumen.browse.data

import kotlin.comparisons.compareValues

class CaptionEnglishFirstComparator : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int {
        val isEnA = CatalogRepository.normalizeCaptionLanguage(a as Caption) == "english"
        val rankA = if (isEnA) 0 else 1
        val isEnB = CatalogRepository.normalizeCaptionLanguage(b as Caption) == "english"
        val rankB = if (isEnB) 0 else 1
        return compareValues(rankA, rankB)
    }
}
