package tv.lumen.browse.ui.splash

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.ui.theme.LumenColors

/**
 * Startup splash.
 *
 * Hydrates the catalog snapshot from disk, then waits (up to a time budget)
 * for `CatalogRepository.warmedUp` before calling [onReady]. The splash
 * itself is a plain box filled with `LumenColors.background`.
 */
@Composable
fun SplashScreen(
    onReady: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on Unit, so this runs once. If the splash leaves composition first, the effect is
    // cancelled and onReady never fires.
    LaunchedEffect(Unit) {
        val start = SystemClock.elapsedRealtime()

        // Load the catalog snapshot from disk off the main thread.
        withContext(Dispatchers.IO) {
            CatalogRepository.hydrateFromDisk(context.applicationContext)
        }

        // Wait for warm-up, but never longer than the budget.
        withTimeoutOrNull(SplashBudgetMs) {
            // Polls every 35 ms. On timeout, withTimeoutOrNull returns null and startup continues
            // without warm-up.
            while (!CatalogRepository.warmedUp) delay(35)
        }

        // Keep the splash on-screen for at least SplashMinMs, then wait for
        // the next frame before handing over.
        val elapsed = SystemClock.elapsedRealtime() - start
        // Elapsed counts from effect start, so hydration time counts toward the minimum: 800 ms
        // hydrating plus 300 ms warm-up gives 1100, leaving 1400 ms more.
        if (elapsed < SplashMinMs) delay(SplashMinMs - elapsed)
        withFrameNanos { }

        onReady()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LumenColors.background),
    )
}

private const val SplashBudgetMs = 2_500L
private const val SplashMinMs = 2_500L
