/*
 * Loads the detail record for a catalog item by its slug and merges it with what the caller
 * already has into a DetailBundle, along with cast and season candidates. Every early exit returns
 * the caller's item marked detailed with empty extras, so every returned item is marked detailed.
 * Merged fields prefer the fetched subject, then metadata, then the caller's item.
 */
package tv.lumen.browse.data.moviebox

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.TitleExtras

internal suspend fun MovieBoxClient.detailBundle(
    item: CatalogItem,
): DetailBundle {
    // Without a slug there is no detail path to query, so the caller's item comes back with
    // detailed set and empty extras.
    if (item.slug.isBlank()) {
        return DetailBundle(item.copy(detailed = true), TitleExtras())
    }

    val json = get("https://h5-api.aoneroom.com/wefeed-h5api-bff/detail?detailPath=${item.slug}")
    val data = json.optJSONObject("data") ?: return DetailBundle(item.copy(detailed = true), TitleExtras())
    val subject = data.optJSONObject("subject") ?: return DetailBundle(item.copy(detailed = true), TitleExtras())

    val metadata = data.optJSONObject("metadata")
    val metadataBackdrop = metadata?.optString("image").orEmpty()
    // The backdrop is taken in this order: the caller's backdrop, the subject stills URL, then the
    // metadata image. If all are blank, subject.coverUrl() is passed instead.
    val preferredBackdrop = item.backdropUrl
        .ifBlank { subject.optJSONObject("stills")?.optString("url").orEmpty() }
        .ifBlank { metadataBackdrop }

    val resolved = subject.toCatalogItem(
        backdropUrl = preferredBackdrop.ifBlank { subject.coverUrl() },
    ) ?: return DetailBundle(item.copy(detailed = true), TitleExtras())

    // Quality always comes from the caller's item, and a subjectType of 0 counts as unset. When
    // every production source is blank, production takes the resolved year, then the item's year.
    val mergedItem = resolved.copy(
        posterUrl = resolved.posterUrl.ifBlank { item.posterUrl },
        backdropUrl = resolved.backdropUrl.ifBlank { item.backdropUrl }.ifBlank { resolved.posterUrl },
        slug = resolved.slug.ifBlank { item.slug },
        subjectId = resolved.subjectId.ifBlank { item.subjectId },
        subjectType = resolved.subjectType.takeIf { it != 0 } ?: item.subjectType,
        synopsis = resolved.synopsis
            .ifBlank { metadata?.optString("description").orEmpty().cleanSynopsis() }
            .ifBlank { item.synopsis.cleanSynopsis() },
        genres = resolved.genres.cleanGenres().ifBlank { item.genres.cleanGenres() },
        rating = resolved.rating.cleanMeta().ifBlank { item.rating.cleanMeta() },
        quality = item.quality,
        country = resolved.country.cleanMeta()
            .ifBlank { metadata?.optString("country").orEmpty().cleanMeta() }
            .ifBlank { metadata?.optString("countryName").orEmpty().cleanMeta() }
            .ifBlank { item.country.cleanMeta() },
        production = resolved.production.cleanMeta()
            .ifBlank { metadata?.optString("production").orEmpty().cleanMeta() }
            .ifBlank { metadata?.optString("company").orEmpty().cleanMeta() }
            .ifBlank { item.production.cleanMeta() }
            .ifBlank { resolved.year.ifBlank { item.year } },
        detailed = true,
    )

    // A failure while reading the stars array yields empty extras instead of failing the whole
    // bundle. The second list is always passed empty here.
    val extras = runCatching {
        TitleExtras(data.optJSONArray("stars").toCastMembers(), emptyList())
    }.getOrDefault(TitleExtras())
    // toSeasonCandidates is called even when resource or seasons is missing, so in that case it
    // receives null.
    val seasonCandidates = data.optJSONObject("resource")?.optJSONArray("seasons")
        .toSeasonCandidates()

    return DetailBundle(mergedItem, extras, seasonCandidates)
}
