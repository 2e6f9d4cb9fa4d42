/*
 * Wraps NativeHeroShelfView, a classic Android view, in a composable: the factory creates it once
 * with a composition-scoped coroutine scope, each recomposition pushes fresh callbacks and row
 * data through update, and leaving composition disposes it.
 */
package tv.lumen.browse.ui.browse.leanback

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import tv.lumen.browse.data.CatalogItem

@Composable
fun NativeHeroShelfLibrary(
    items: List<CatalogItem>,
    rowId: String,
    rowTitle: String,
    contentActive: Boolean,
    onFocusedItem: (CatalogItem) -> Unit,
    onOpenItem: (CatalogItem) -> Unit,
    onOpenSidebar: () -> Unit,
    onBack: (() -> Unit)? = null,
    clearActionLabel: String? = null,
    onClearAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The scope is cancelled when this composable leaves composition, so any work launched on it
    // does not outlive the screen.
    val scope = rememberCoroutineScope()
    // Holds the created view so it can be disposed when it leaves composition
    val viewRef = remember { arrayOfNulls<NativeHeroShelfView>(1) }
    
    // Keyed on Unit, so the dispose block runs only when the composable leaves composition, not on
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            viewRef[0]?.dispose()
            viewRef[0] = null
        }
    }
    
    AndroidView(
        factory = { context ->
            NativeHeroShelfView(context, scope).apply {
                viewRef[0] = this
            }
        },
        modifier = modifier.fillMaxSize(),
        update = { view ->
            view.onFocusedItem = onFocusedItem
            view.onOpenItem = onOpenItem
            view.onOpenSidebar = onOpenSidebar
            view.onBack = onBack
            view.onClearAction = onClearAction
            view.bind(rowId, rowTitle, items, contentActive, onBack != null, clearActionLabel)
        },
    )
}
