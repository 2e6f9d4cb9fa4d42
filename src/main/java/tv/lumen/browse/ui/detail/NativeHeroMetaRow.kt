/*
 * Shows a catalog item's hero metadata as a native horizontal LinearLayout inside Compose, with
 * HeroMetaRowBinder filling that row from the item.
 */
package tv.lumen.browse.ui.detail

import android.view.Gravity
import android.widget.LinearLayout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import tv.lumen.browse.R
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.ui.browse.leanback.HeroMetaRowBinder

/**
 * Composable wrapper over [HeroMetaRowBinder].
 */
@Composable
fun NativeHeroMetaRow(item: CatalogItem, modifier: Modifier = Modifier) {
    // The composition context is read once here and used by both the factory and the update
    // lambdas.
    val context = LocalContext.current
    // The row view is built once in factory, and the binder call sits in update, so a new item
    // rebinds the existing view.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The row spans the parent's width, and its height comes from a dimension resource
                // in pixels.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    context.resources.getDimensionPixelSize(R.dimen.hero_meta_row_height),
                )
            }
        },
        update = { row -> HeroMetaRowBinder.bind(row, context, item, true, false) },
    )
}
