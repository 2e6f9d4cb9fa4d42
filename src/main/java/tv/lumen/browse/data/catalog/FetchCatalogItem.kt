/*
 * Loads one catalog item, or null when no snapshot is found.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.sync.withPermit
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.vidspark.VidsparkIndex

internal suspend fun SourceCatalogClient.fetchCatalogItem(id: Int, isTv: Boolean): CatalogItem? {
        // The permit covers only the snapshot fetch. A blank badge falls back to "HD" for TV and
        // stays blank otherwise.
        return detailGate.withPermit {
            fastSnapshotFor(id, isTv, true)
        }?.toCatalogItem(VidsparkIndex.lumenBadge(id).ifBlank { if (isTv) "HD" else "" })
    }
