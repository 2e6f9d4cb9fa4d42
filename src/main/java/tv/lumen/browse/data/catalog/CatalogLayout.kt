/*
 * Shapes catalog data for the home screen. pickHomeRows chooses up to HERO_CIRCLE_COUNT rows,
 * favouring the preferred titles. withoutSpotlightDupes de-duplicates each row's cards by id and
 * caps each carousel at ROW_CARD_COUNT. The last two helpers treat a catalog id as the TMDB id in
 * string form.
 */
package tv.lumen.browse.data.catalog

import tv.lumen.browse.data.BrowsePage
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRow

/** Maximum number of rows picked for the home screen. */
const val HERO_CIRCLE_COUNT = 8

/** Cards per carousel row. */
const val ROW_CARD_COUNT = 30


private val PreferredHomeRows = listOf(
    "New Releases",
    "Popular Series",
    "Popular Movies",
    "Latest Movies",
    "Action",
    "Horror",
    "Drama",
    "Comedy",
    "",
    "Animation",
    "Thriller",
    "Fantasy",
)

/**
 * Picks in two phases keyed by row id, so a row matched by two preferred names counts only once.
 * Phase one follows preference order; phase two fills the rest from input order. For example, 3
 * preferred hits plus the first 5 other rows gives 8.
 */
fun pickHomeRows(rows: List<CatalogRow>): List<CatalogRow> {
    if (rows.isEmpty()) return emptyList()
    val picked = LinkedHashMap<String, CatalogRow>()
    for (wanted in PreferredHomeRows) {
        val row = rows.firstOrNull { r ->
            r.title.equals(wanted, ignoreCase = true) || r.title.contains(wanted, ignoreCase = true)
        } ?: continue
        picked[row.id] = row
        if (picked.size >= HERO_CIRCLE_COUNT) break
    }
    if (picked.size < HERO_CIRCLE_COUNT) {
        for (row in rows) {
            picked.putIfAbsent(row.id, row)
            if (picked.size >= HERO_CIRCLE_COUNT) break
        }
    }
    return picked.values.toList()
}

/** Trim carousel overflow; the full de-duplicated list stays in allItems. */
fun BrowsePage.withoutSpotlightDupes(): BrowsePage = copy(
    rows = rows.mapNotNull { row ->
        val unique = (row.items + row.allItems)
            .distinctBy { it.id }
            .take(ROW_CARD_COUNT)
        // items comes before allItems, so a duplicate keeps its carousel position. A row left with
        // no cards at all is dropped.
        if (unique.isEmpty()) null
        else row.copy(
            items = unique,
            allItems = (row.items + row.allItems).distinctBy { it.id },
        )
    },
)

fun CatalogItem.tmdbIdOrNull(): Int? = id.toIntOrNull()

/** The catalog id is the bare TMDB id. */
fun catalogIdFor(tmdbId: Int): String = tmdbId.toString()
