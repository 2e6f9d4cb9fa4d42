/*
 * Fetches a title's cast into the extras state, and a failed fetch counts as an empty list.
 */
package tv.lumen.browse.ui.detail

import androidx.compose.runtime.MutableState
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.TitleExtras

suspend fun loadCast(item: CatalogItem, extras: MutableState<TitleExtras>) {
    val fetched = runCatching { CatalogRepository.titleCast(item) }
    val cast = fetched.getOrElse { emptyList() }
    // Only fills an empty cast, so an existing list is never replaced.
    if (cast.isNotEmpty() && extras.value.cast.isEmpty()) {
        extras.value = extras.value.copy(cast = cast)
    }
}
