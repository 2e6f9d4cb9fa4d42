package tv.lumen.browse.data.moviebox

import org.json.JSONArray
import org.json.JSONObject
import tv.lumen.browse.data.BrowsePage
import tv.lumen.browse.data.CastMember
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogQuality
import tv.lumen.browse.data.CatalogRow
import tv.lumen.browse.data.ContentPrefs
import tv.lumen.browse.data.EpisodeItem
import tv.lumen.browse.data.PlaybackSource
import tv.lumen.browse.data.SeasonItem
import tv.lumen.browse.data.playable.SeasonCandidate
import tv.lumen.browse.data.textLooksAdult

/** Number of initial hero circles. */
const val HERO_CIRCLE_COUNT = 8

internal fun JSONArray?.toCastMembers(): List<CastMember> {
    if (this == null || length() == 0) return emptyList()
    return (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val name = obj.optString("name").trim()
        if (name.isBlank()) return@mapNotNull null
        // Entries without a staffId get an id from position and name. distinctBy keeps the first
        // entry for each repeated id.
        CastMember(
            id = obj.optString("staffId").ifBlank { "cast-$index-$name" },
            name = name,
            role = obj.optString("character").trim(),
            avatarUrl = obj.optString("avatarUrl").trim(),
            0xFF2A2A2AL
        )
    }.distinctBy { it.id }
}

internal fun JSONArray?.toPlaybackSources(forceFormat: String? = null): List<PlaybackSource> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val url = obj.optString("url").trim().takeIf(String::isNotBlank) ?: return@mapNotNull null
        // Quality is the highest number in the comma list, e.g. "360,720,1080" gives 1080. It is 0
        // when nothing parses.
        PlaybackSource(
            url = url,
            format = forceFormat ?: obj.optString("format").ifBlank { "MP4" },
            quality = obj.optString("resolutions")
                .split(',')
                .mapNotNull { it.trim().toIntOrNull() }
                .maxOrNull() ?: 0,
            codecName = obj.optString("codecName"),
            durationSeconds = obj.optInt("duration", 0),
            id = obj.optString("id"),
            providerId = "moviebox",
            requestHeaders = buildMap {
                val key = obj.optString("signHeaderKey").trim()
                val cookie = obj.optString("signCookie").trim()
                // The signing header is added only when both the header name and the cookie are
                // present.
                if (key.isNotBlank() && cookie.isNotBlank()) put(key, cookie)
            }
        )
    }
}

internal fun JSONArray?.toSeasonCandidates(): List<SeasonCandidate> {
    if (this == null || length() == 0) return emptyList()
    return (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val number = obj.optInt("se", 0)
        val maxEpisode = obj.optInt("maxEp", 0)
        // Seasons lacking a positive season number or episode count are dropped.
        if (number <= 0 || maxEpisode <= 0) return@mapNotNull null
        val knownEpisodes = obj.optString("allEp")
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it > 0 }
            .distinct()
            .sorted()
        // Only maxEpisode is capped at 40. The listed episodeNumbers are kept in full.
        SeasonCandidate(
            number = number,
            maxEpisode = maxEpisode.coerceAtMost(40),
            episodeNumbers = knownEpisodes
        )
    }.sortedBy { it.number }
}

private fun JSONArray?.toSeasonItems(subjectId: String): List<SeasonItem> {
    if (this == null || length() == 0) return emptyList()
    return (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val number = obj.optInt("se", 0)
        if (number <= 0) return@mapNotNull null
        // Seasons with no episodes are skipped. Episode ids read like "<subjectId>-s1e3".
        val episodeNumbers = obj.parseEpisodeNumbers()
        if (episodeNumbers.isEmpty()) return@mapNotNull null
        SeasonItem(
            number = number,
            episodes = episodeNumbers.map { episodeNumber ->
                EpisodeItem(
                    id = "$subjectId-s${number}e$episodeNumber",
                    season = number,
                    number = episodeNumber,
                    name = "Episode $episodeNumber",
                    "",
                    "",
                    ""
                )
            }
        )
    }.sortedBy { it.number }
}

private fun JSONObject.parseEpisodeNumbers(): List<Int> {
    val listedEpisodes = optString("allEp")
        .split(',')
        .mapNotNull { it.trim().toIntOrNull() }
        .filter { it > 0 }
        .distinct()
        .sorted()
    // An explicit allEp list wins over maxEp, and both are capped at 80 episodes.
    if (listedEpisodes.isNotEmpty()) return listedEpisodes.take(80)

    val count = optInt("maxEp", 0)
    // With no usable list, episodes are numbered 1..maxEp, e.g. maxEp 12 gives 1 to 12. Zero or a
    // missing maxEp yields no episodes.
    return if (count <= 0) emptyList() else (1..count.coerceAtMost(80)).toList()
}

internal fun JSONArray.toSubjectItems(): List<CatalogItem> = (0 until length()).mapNotNull { index ->
    val item = optJSONObject(index) ?: return@mapNotNull null
    // The subject may be nested under "subject" or be the item itself.
    val subject = item.optJSONObject("subject") ?: item
    if (!ContentPrefs.showAdultContent() && subject.looksAdultFromMovieBox()) return@mapNotNull null
    // Browse lists keep only subject types 1 and 2.
    subject.toCatalogItem()?.takeIf { it.subjectType == 1 || it.subjectType == 2 }
}

internal fun JSONArray.toSearchItems(): List<CatalogItem> = (0 until length()).mapNotNull { index ->
    val item = optJSONObject(index) ?: return@mapNotNull null
    val subject = item.optJSONObject("subject") ?: item
    if (!ContentPrefs.showAdultContent() && subject.looksAdultFromMovieBox()) return@mapNotNull null
    // Search also accepts type 0, which is what a missing subjectType reads as.
    subject.toCatalogItem()?.takeIf { it.subjectType == 0 || it.subjectType == 1 || it.subjectType == 2 }
}

internal fun JSONObject.toBannerItem(): CatalogItem? {
    val subject = optJSONObject("subject") ?: this
    // The banner image comes from image.url, then the subject's stills. toCatalogItem falls back
    // further to stills and then the cover.
    val imageUrl = optJSONObject("image")?.optString("url").orEmpty()
        .ifBlank { subject.optJSONObject("stills")?.optString("url").orEmpty() }
    return subject.toCatalogItem(imageUrl)
}

internal fun JSONObject.toCatalogItem(backdropUrl: String = ""): CatalogItem? {
    val title = optString("title").trim().ifBlank { optString("name").trim() }
    if (title.isBlank()) return null
    val cleanTitle = CatalogQuality.cleanTitle(title)
    val coverUrl = coverUrl()
    val stillUrl = optJSONObject("stills")?.optString("url").orEmpty()
    val duration = optInt("duration", 0)
    // The id falls back from subjectId to detailPath to the cleaned title.
    return CatalogItem(
        id = optString("subjectId").ifBlank { optString("detailPath") }.ifBlank { cleanTitle },
        title = cleanTitle,
        rating = scalar("imdbRatingValue").cleanMeta(),
        runtime = runtimeLabel(duration, optInt("subjectType", 0)),
        year = optString("releaseDate").take(4),
        genre = optString("genre").replace(",", ", ").cleanGenres(),
        description = optString("description").trim().cleanSynopsis(),
        language = "",
        country = firstNonBlank(
            optString("country"),
            optString("countryName"),
            optString("nation"),
            optString("region"),
            joinArray("countryList"),
            joinArray("countries")
        ).cleanMeta(),
        productionHouse = firstNonBlank(
            optString("production"),
            optString("company"),
            optString("studio"),
            optString("ops"),
            joinArray("staff"),
            optString("releaseDate").take(4)
        ).cleanMeta(),
        coverHue = coverHue(),
        coverUrl = coverUrl,
        backdropUrl = backdropUrl.ifBlank { stillUrl }.ifBlank { coverUrl },
        detailPath = optString("detailPath"),
        subjectId = optString("subjectId"),
        subjectType = optInt("subjectType", 0),
        hasResource = optString("description").isNotBlank()
    )
}

/**
 * Every candidate is evaluated before the first non-blank one is chosen, in argument order.
 */
private fun JSONObject.firstNonBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

private fun JSONObject.joinArray(name: String): String {
    val values = optJSONArray(name) ?: return ""
    return (0 until values.length()).mapNotNull { index ->
        val item = values.opt(index)
        when {
            item is JSONObject -> item.optString("name").ifBlank { item.optString("title") }
                .ifBlank { item.optString("country") }
                .ifBlank { item.optString("countryName") }
                .takeIf(String::isNotBlank)

            item is String -> item.takeIf(String::isNotBlank)
            else -> null
        }
    }.joinToString(", ")
}

private fun JSONObject.scalar(name: String): String {
    val value = opt(name) ?: return ""
    // JSON null is treated as absent, not as the text "null".
    if (value == JSONObject.NULL) return ""
    return when (value) {
        is Number -> value.toString().removeSuffix(".0")
        else -> value.toString().trim()
    }
}

private fun JSONObject.looksAdultFromMovieBox(): Boolean {
    val searchable = listOf(
        optString("title"),
        optString("name"),
        optString("genre"),
        optString("corner"),
        optString("description"),
        optString("tag"),
        optString("label")
    ).joinToString(" ")
    if (textLooksAdult(searchable)) return true
    // Only the first tag array present is checked, in the order tags, tagList, labels.
    val tags = optJSONArray("tags") ?: optJSONArray("tagList") ?: optJSONArray("labels")
    if (tags != null) {
        for (index in 0 until tags.length()) {
            val tag = tags.opt(index)
            val tagText = when (tag) {
                is JSONObject -> tag.optString("name").ifBlank { tag.optString("title") }
                else -> tag?.toString().orEmpty()
            }
            if (textLooksAdult(tagText)) return true
        }
    }
    return false
}

internal fun JSONObject.coverUrl(): String = optJSONObject("cover")?.optString("url").orEmpty()

private fun JSONObject.coverHue(): Long {
    val hue = optJSONObject("cover")?.optString("avgHueDark").orEmpty().removePrefix("#")
    // A six-digit hex colour becomes an opaque ARGB value, e.g. "#1A2B3C" gives 0xFF1A2B3C. Any
    // other length falls back to the fixed dark grey.
    return if (hue.length == 6) 0xFF000000L or hue.toLong(16) else 0xFF1A1A1AL
}

private fun runtimeLabel(durationSeconds: Int, type: Int): String = when {
    // Integer division truncates, so 5430 seconds gives "90 minutes". Under a minute, only series
    // get a label.
    durationSeconds >= 60 -> "${durationSeconds / 60} minutes"
    type == 2 -> "TV Series"
    else -> ""
}

private val UrlOrDownload = Regex("(?i)(download\\s*link[:\\s-]*)?(https?://\\S+|www\\.\\S+)")
private val MultiSpace = Regex("\\s{2,}")

fun String.cleanMeta(): String {
    if (isBlank()) return ""
    val cleaned = UrlOrDownload.replace(this, " ")
        .replace(MultiSpace, " ")
        .trim()
    // If "download" or "http" survives the URL stripping, the whole value is discarded.
    return cleaned.takeUnless {
        it.contains("download", ignoreCase = true) || it.contains("http", ignoreCase = true)
    }.orEmpty()
}

/**
 * Splits on ",", "·" and "|", then rejoins with ", ".
 */
fun String.cleanGenres(): String = split(",", "·", "|")
    .asSequence()
    .map { it.cleanMeta() }
    .filter { it.isNotBlank() }
    .filterNot { it.contains("download", ignoreCase = true) }
    .filterNot { it.contains("http", ignoreCase = true) }
    .joinToString(", ")

fun String.cleanSynopsis(): String {
    if (isBlank()) return ""
    return lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .filterNot { line -> UrlOrDownload.containsMatchIn(line) || line.contains("download", ignoreCase = true) }
        .filterNot { line -> line.startsWith("http", ignoreCase = true) || line.startsWith("www.", ignoreCase = true) }
        .filterNot { line -> line.startsWith("✅") || line.startsWith("➖") }
        .joinToString(" ")
        .replace(MultiSpace, " ")
        .trim()
}

fun pickHomeRows(rows: List<CatalogRow>): List<CatalogRow> {
    if (rows.isEmpty()) return emptyList()
    // The map keeps insertion order and dedupes by row id. A row matching several targets is kept
    // once.
    val ordered = LinkedHashMap<String, CatalogRow>()
    for (target in PreferredHomeRows) {
        // For each target, the first row whose title equals or contains it is taken.
        val match = rows.firstOrNull { row ->
            row.title.equals(target, ignoreCase = true) || row.title.contains(target, ignoreCase = true)
        }
        if (match != null) {
            ordered[match.id] = match
            if (ordered.size >= 6) break
        }
    }
    // Any remaining slots up to six are filled with the other rows in their original order.
    if (ordered.size < 6) {
        for (row in rows) {
            ordered.putIfAbsent(row.id, row)
            if (ordered.size >= 6) break
        }
    }
    return ordered.values.toList()
}

private val PreferredHomeRows = listOf(
    "Popular Series",
    "Popular Movie",
    "Action Movies",
    "Horror Movies",
    "K-Drama",
    "Superhero Series",
    "Action&Thriller",
    "Epic Fantasy",
    "Coming Soon",
    "Adult Animation"
)

fun BrowsePage.withoutSpotlightDupes(): BrowsePage {
    val spotlightIds = spotlight.map { it.id }.toHashSet()
    // With no spotlight items, the page is returned unchanged.
    if (spotlightIds.isEmpty()) return this
    return copy(rows = rows.mapNotNull { row ->
        val items = row.items.filterNot { it.id in spotlightIds }
        // Rows left empty after removing spotlight items are dropped.
        if (items.isEmpty()) null else row.copy(items = items)
    })
}
