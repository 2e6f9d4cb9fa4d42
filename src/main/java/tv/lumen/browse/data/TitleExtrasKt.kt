/*
 * Derives TV and anime flags from catalog fields and formats second counts as clock strings.
 */
@file:JvmName("TitleExtrasKt")

package tv.lumen.browse.data

val CatalogItem.isTv: Boolean
    get() = subjectType == SubjectTypeTv || runtime.contains("TV", ignoreCase = true)

/**
 * Matches a whole genre token, case-insensitively, after splitting on any listed separator and
 * dropping blanks.
 */
val CatalogItem.isAnime: Boolean
    get() = genres.split(",", "·", "|", "/")
        .mapNotNull { genre -> genre.trim().takeIf { it.isNotBlank() } }
        .any { genre -> genre.equals("Anime", ignoreCase = true) }

fun formatClock(seconds: Int): String {
    val totalMinutes = seconds / 60
    val hrs = totalMinutes / 60
    val mins = totalMinutes % 60
    // For example, 3725 gives "1:02:05" and 125 gives "2:05".
    return if (hrs > 0) "%d:%02d:%02d".format(hrs, mins, seconds % 60) else "%d:%02d".format(totalMinutes, seconds % 60)
}
