package tv.lumen.browse.data.moviebox

import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.TitleExtras
import tv.lumen.browse.data.playable.SeasonCandidate

/** Catalog item together with its extras and season candidates. */
data class DetailBundle(
    val item: CatalogItem,
    val extras: TitleExtras,
    val seasonCandidates: List<SeasonCandidate> = emptyList(),
)
