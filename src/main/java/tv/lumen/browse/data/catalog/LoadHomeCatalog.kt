/*
 * Builds the home catalog inside coroutineScope, which returns only after every child coroutine
 * started there finishes.
 */
package tv.lumen.browse.data.catalog

import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.HomeCatalog

internal suspend fun SourceCatalogClient.loadHomeCatalog(
    awaitIndex: suspend () -> Unit,
    lean: Boolean,
): HomeCatalog = coroutineScope {
    // Inside the lambda, plain this is the coroutine scope, so the qualified this passes the
    // client instead.
    homeCatalogBody(awaitIndex, lean, this@loadHomeCatalog)
}
