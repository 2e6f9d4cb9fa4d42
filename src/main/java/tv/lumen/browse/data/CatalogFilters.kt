/*
 * Prepares catalog content for display by hiding English-dub duplicates, adult titles,
 * documentaries and, in new-release rows, titles that are not recent. Each filter is layered the
 * same way: a list-level rule, a row-level version that goes through mapLists, and page- and
 * home-level versions that map their spotlight and rows or sections. mapLists runs the same
 * transform on the visible items and on the fuller allItems pool, then tops up the visible slice.
 * Date cutoffs are recomputed from the device calendar on every call.
 */
package tv.lumen.browse.data

import java.util.Calendar
import java.util.Locale
import tv.lumen.browse.data.vidspark.VidsparkIndex

/**
 * Matches one bracketed language, sub, dub or uncensored tag and its surrounding spaces, so
 * "Naruto [English]" and "Naruto (Sub)" both reduce to the same grouping key.
 */
private val BracketTag = Regex("""(?i)\s*[\[(](?:english|japanese|sub|dub|uncensored)[)\]]\s*""")

/** True when the title is labelled as an English track / dub. */
fun CatalogItem.isEnglishVariant(): Boolean {
    val t = title.trim()
    if (t.contains("[english", ignoreCase = true)) return true
    if (t.contains("(english", ignoreCase = true)) return true
    if (t.contains("[dub", ignoreCase = true)) return true
    if (t.contains("(dub", ignoreCase = true)) return true
    if (Regex("""(?i)\benglish\s+dub\b""").containsMatchIn(t)) return true
    if (Regex("""(?i)\bdubbed?\b""").containsMatchIn(t) &&
        t.contains("english", ignoreCase = true)
    ) {
        return true
    }
    // A bare word "english" counts only when "subbed" is absent, e.g. "Show English" is true but
    // "Show English Subbed" is false.
    if (Regex("""(?i)(?:^|\s)english(?:\s|$)""").containsMatchIn(t) &&
        !Regex("""(?i)subbed""").containsMatchIn(t)
    ) {
        return true
    }
    return false
}

/**
 * Example: "  Naruto (Dub)  Movie" becomes "naruto movie".
 */
fun normalizeCatalogTitle(title: String): String =
    title.trim()
        .replace(BracketTag, " ")
        .replace(Regex("""\s+"""), " ")
        .trim()
        .lowercase()

/** Hide duplicate English dubs when another poster entry covers the same title. */
fun List<CatalogItem>.withoutEnglishDupes(): List<CatalogItem> {
    if (isEmpty()) return this
    val groups = LinkedHashMap<String, CatalogItem>()
    for (item in this) {
        // Blank normalized titles fall back to the id, so untitled items are not merged into one
        // group.
        val key = normalizeCatalogTitle(item.title).ifBlank { item.id }
        val existing = groups[key]
        if (existing == null) {
            groups[key] = item
            continue
        }
        when {
            item.isEnglishVariant() && !existing.isEnglishVariant() -> Unit
            !item.isEnglishVariant() && existing.isEnglishVariant() -> groups[key] = item
            !item.isEnglishVariant() -> groups.putIfAbsent(key, item)
        }
    }
    // LinkedHashMap keeps the position where each key first appeared, even when a later item
    // replaced its value.
    return groups.values.toList()
}

fun CatalogRow.withoutEnglishDupes(): CatalogRow =
    mapLists { it.withoutEnglishDupes() }

fun BrowsePage.withoutEnglishDupes(): BrowsePage =
    copy(
        spotlight = spotlight.withoutEnglishDupes(),
        rows = rows.map { it.withoutEnglishDupes() },
    )

fun HomeCatalog.withoutEnglishDupes(): HomeCatalog =
    copy(
        spotlight = spotlight.withoutEnglishDupes(),
        sections = sections.map { it.withoutEnglishDupes() },
    )

/** Drops adult titles unless adult content is enabled in the content preferences. */
fun List<CatalogItem>.respectingContentPrefs(): List<CatalogItem> {
    if (ContentPrefs.showAdultContent()) return this
    return filterNot { it.isAdultContent() }
}

fun CatalogRow.respectingContentPrefs(): CatalogRow {
    if (ContentPrefs.showAdultContent()) return this
    // An adult shelf is emptied outright, and the page-level filters then drop it because its
    // items are empty.
    if (isAdultShelf()) return copy(items = emptyList(), allItems = emptyList())
    return mapLists { it.respectingContentPrefs() }
}

fun BrowsePage.respectingContentPrefs(): BrowsePage =
    copy(
        spotlight = spotlight.respectingContentPrefs(),
        rows = rows.map { it.respectingContentPrefs() }.filter { it.items.isNotEmpty() },
    )

fun HomeCatalog.respectingContentPrefs(): HomeCatalog =
    copy(
        spotlight = spotlight.respectingContentPrefs(),
        sections = sections.map { it.respectingContentPrefs() }.filter { it.items.isNotEmpty() },
    )

/**
 * Example: "Drama · Documentary / War" yields ["Drama", "Documentary", "War"].
 */
private fun CatalogItem.genreTokens(): List<String> =
    genres.split(",", "·", "|", "/").map { it.trim() }.filter { it.isNotBlank() }

/** True when upstream metadata tags this title as documentary (hidden from browsing). */
fun CatalogItem.isDocumentary(): Boolean =
    genreTokens().any { it.equals("Documentary", ignoreCase = true) }

/**
 * The zero-padded yyyy-MM-dd form makes plain string comparison follow date order.
 */
private fun minNewReleaseDateIso(): String {
    val c = Calendar.getInstance()
    c.add(Calendar.DAY_OF_YEAR, -180)
    return String.format(
        Locale.US,
        "%04d-%02d-%02d",
        c.get(Calendar.YEAR),
        c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH),
    )
}

private fun minNewReleaseYear(): Int = Calendar.getInstance().get(Calendar.YEAR)

/**
 * Releases from the past ~180 days (or, without a full date, from the current calendar year).
 */
fun CatalogItem.isRecentRelease(): Boolean {
    val release = releaseDate.trim()
    // Only a value with dashes at indexes 4 and 7 is treated as a full date. A longer value such
    // as "2024-03-15T10:00" is cut to its first ten characters.
    if (release.length >= 10 && release[4] == '-' && release[7] == '-') {
        val d = release.substring(0, 10)
        return d.compareTo(minNewReleaseDateIso()) >= 0
    }
    // Without a full date, the leading four digits of releaseDate are tried, then those of year.
    // If neither parses, the item is not recent.
    val y = release.take(4).toIntOrNull() ?: year.trim().take(4).toIntOrNull()
    return y != null && y >= minNewReleaseYear()
}

private fun minLatestReleaseDateIso(): String {
    val c = Calendar.getInstance()
    c.add(Calendar.DAY_OF_YEAR, -365)
    return String.format(
        Locale.US,
        "%04d-%02d-%02d",
        c.get(Calendar.YEAR),
        c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH),
    )
}

/** Released within the past ~365 days (or, without a full date, this year or last year). */
fun CatalogItem.isLatestRelease(): Boolean {
    val release = releaseDate.trim()
    if (release.length >= 10 && release[4] == '-' && release[7] == '-') {
        // Same as isRecentRelease, but the cutoff is 365 days back.
        return release.substring(0, 10) >= minLatestReleaseDateIso()
    }
    val y = release.take(4).toIntOrNull() ?: year.trim().take(4).toIntOrNull()
    // Example: in 2025, a year of 2024 or later passes.
    return y != null && y >= minNewReleaseYear() - 1
}

/** Keeps only items matching [isLatestRelease]. */
fun List<CatalogItem>.onlyLatestReleases(): List<CatalogItem> =
    filter { it.isLatestRelease() }

/** Keeps only items matching [isRecentRelease]. Unknown dates are excluded. */
fun List<CatalogItem>.onlyRecentReleases(): List<CatalogItem> =
    filter { it.isRecentRelease() }

fun List<CatalogItem>.withoutDocumentaries(): List<CatalogItem> =
    filter { !it.isDocumentary() }

fun CatalogRow.withoutDocumentaries(): CatalogRow {
    // New-release rows are recognized by id or by title. Only those rows get the recency and
    // boosting steps.
    val isNewReleases = id == "new-releases" ||
        id.startsWith("new-releases") ||
        id == "home-new-releases" ||
        title.equals("New Releases", ignoreCase = true)
    return mapLists { list ->
        val filtered = list.withoutDocumentaries()
        if (!isNewReleases) filtered else {
            val upgradedMovies = VidsparkIndex.upgradedMovieIds().toHashSet()
            val upgradedTv = VidsparkIndex.upgradedTvIds().toHashSet()
            val recent = filtered.onlyRecentReleases()
            // Items whose numeric id appears in the upgraded set for their type are placed first.
            // Items with non-numeric ids are never boosted.
            val boosted = recent.filter {
                val id = it.id.toIntOrNull() ?: return@filter false
                if (it.subjectType == SubjectTypeTv) id in upgradedTv else id in upgradedMovies
            }
            val withoutDupes =
                (boosted + recent).distinctBy { it.id }
            // If nothing is recent, the row shows the documentary-free list instead of going
            // empty.
            withoutDupes.ifEmpty { filtered }
        }
    }
}

private fun CatalogRow.mapLists(transform: (List<CatalogItem>) -> List<CatalogItem>): CatalogRow {
    // allItems is used as the pool unless it is empty or is the same list instance as items.
    val fullBase = allItems.takeIf { it.isNotEmpty() && it !== items } ?: items
    val fullFiltered = transform(fullBase)
    var filtered = transform(items)
    // Continue-watching, my-list and board_ rows keep their filtered items untouched. Example for
    // other rows: 12 visible and 50 in the pool gives the 12 followed by unseen pool items, 30 in
    // all.
    if (id != "continue_watching" &&
        id != "my_list" &&
        !id.startsWith("board_")
    ) {
        // Top up the visible slice from the full pool when it is short, capped at 30 items.
        filtered = if (filtered.size < 30 && fullFiltered.size > filtered.size) {
            (filtered + fullFiltered).distinctBy { it.id }.take(30)
        } else {
            filtered.take(30)
        }
    }
    // allItems is stored already filtered, so a later mapLists works from the reduced pool.
    return copy(items = filtered, allItems = fullFiltered)
}

/**
 * Rows left with no visible items are removed from the page.
 */
fun BrowsePage.withoutDocumentaries(): BrowsePage =
    copy(
        spotlight = spotlight.withoutDocumentaries(),
        rows = rows.map { it.withoutDocumentaries() }.filter { it.items.isNotEmpty() },
    )

/**
 * Sections left with no visible items are removed, as on BrowsePage.
 */
fun HomeCatalog.withoutDocumentaries(): HomeCatalog =
    copy(
        spotlight = spotlight.withoutDocumentaries(),
        sections = sections.map { it.withoutDocumentaries() }.filter { it.items.isNotEmpty() },
    )
