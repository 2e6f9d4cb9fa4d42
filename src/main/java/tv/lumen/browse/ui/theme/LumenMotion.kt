/*
 * Holds shared tween specs for Float animations (hero cross-fade, shelf paging, drawer slide and
 * focus), with durations from 120 to 220 ms.
 */
package tv.lumen.browse.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

/** Shared animation specs. */
object LumenMotion {
    /** Hero cross-fade. */
    val heroCrossfade: TweenSpec<Float> = tween(durationMillis = 120, easing = FastOutSlowInEasing)

    /** Shelf page changes. */
    val shelfPage: TweenSpec<Float> = tween(durationMillis = 220, easing = FastOutSlowInEasing)
    /**
     * Same 220 ms as shelf paging, but on a custom cubic curve instead of FastOutSlowInEasing.
     */
    val drawerSlide: TweenSpec<Float> = tween(durationMillis = 220, easing = CubicBezierEasing(0.2f, 0f, 0.2f, 1f))
    val focus: TweenSpec<Float> = tween(durationMillis = 140, easing = FastOutSlowInEasing)
}
