package tv.lumen.browse.data.cinemeta

private val SeasonRange = Regex("")
private val SeasonWord = Regex("""(?i)\s*Season\s*\d+\s*$""")
private val BracketTag = Regex("")
private val MultiSpace = Regex("")

fun cleanTitle(raw: String): String {
    var s = raw.trim()
    repeat(4) {
        s = s.replace(SeasonRange, "")
            .replace(SeasonWord, "")
            .replace(BracketTag, "")
            .trim()
    }
    return s.replace(MultiSpace, " ").trim()
}

internal fun matchScore(query: String, year: String, name: String, releaseInfo: String): Int {
    val q = normalizeForMatch(query)
    val n = normalizeForMatch(name)
    if (q.isBlank() || n.isBlank()) return 0
    var score = when {
        n == q -> 100
        n.startsWith(q) || q.startsWith(n) -> 85
        n.contains(q) || q.contains(n) -> 70
        else -> {
            val qWords = q.split(*charArrayOf()).filter { it.length > 1 }.toSet()
            val nWords = n.split(*charArrayOf()).filter { it.length > 1 }.toSet()
            if (qWords.isEmpty() || nWords.isEmpty()) 0
            else {
                val overlap = qWords.intersect(nWords).size.toFloat()
                val base = qWords.size.coerceAtMost(nWords.size).toFloat()
                ((overlap / base) * 55f).toInt()
            }
        }
    }
    if (year.isNotBlank() && releaseInfo.contains(year)) score += 15
    return score
}

fun normalizeForMatch(raw: String): String =
    raw.lowercase()
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .trim()


private fun preferLargeBackground(url: String): String =
    CinemetaClient.preferLargeBackground(url)
