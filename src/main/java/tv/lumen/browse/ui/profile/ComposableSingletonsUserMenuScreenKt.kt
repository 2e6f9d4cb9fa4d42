/*
 * Holds one composable lambda that draws the back-circle drawable filling its box, described as
 * "Back".
 */
package tv.lumen.browse.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import tv.lumen.browse.R

/**
 * Keeping the lambda in an object builds it once and shares it across every use.
 */
internal object ComposableSingletonsUserMenuScreenKt {
    /** Back icon filling its surface. */
    val backIcon: @Composable BoxScope.() -> Unit = {
        Image(
            painterResource(R.drawable.ic_back_circle),
            "Back",
            Modifier.fillMaxSize(),
        )
    }
}
