/*
 * Hosts the leanback search grid inside Compose, creating the view once and pushing new items,
 * focus state and callbacks into it on every recomposition.
 */
package tv.lumen.browse.ui.search

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import tv.lumen.browse.data.CatalogItem

@Composable
fun NativeSearchGrid(
  items: List<CatalogItem>,
  contentActive: Boolean,
  focusRequestToken: Int,
  focusRequestIndex: Int,
  onFocused: (Int, CatalogItem) -> Unit,
  onClicked: (CatalogItem) -> Unit,
  onLeftEdge: () -> Unit,
  modifier: Modifier = Modifier,
) {
  AndroidView(
    factory = { ctx -> SearchGridContainer(ctx) },
    modifier = modifier.fillMaxSize(),
    update = { grid ->
      grid.onFocused = onFocused
      grid.onClicked = onClicked
      grid.onLeftEdge = onLeftEdge
      grid.bind(items, contentActive, focusRequestToken, focusRequestIndex)
    },
  )
}
