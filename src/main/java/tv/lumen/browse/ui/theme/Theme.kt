/*
 * Builds the app's dark TV Material theme from a color scheme over LumenColors and a type scale
 * set in outfitFamily. LumenTheme hands both to MaterialTheme, then wraps the caller's content in
 * a full-screen Surface. Everything composed inside it draws on the app background and reads these
 * colors and styles by default.
 */
package tv.lumen.browse.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface

/**
 * Any color role not named here keeps the dark default of darkColorScheme, and border reuses the
 * same lime as primary.
 */
private val LumenScheme = androidx.tv.material3.darkColorScheme(
    primary = LumenColors.lime,
    onPrimary = LumenColors.onLime,
    secondary = LumenColors.limeDim,
    onSecondary = LumenColors.onLime,
    background = LumenColors.background,
    onBackground = LumenColors.textPrimary,
    surface = LumenColors.surface,
    onSurface = LumenColors.textPrimary,
    surfaceVariant = LumenColors.surfaceRaised,
    onSurfaceVariant = LumenColors.textSecondary,
    border = LumenColors.lime,
)

/**
 * Styles not listed here keep the library's default Typography, which does not use outfitFamily.
 * Every weight used must be one of the four outfitFamily provides.
 */
private val LumenTypography = androidx.tv.material3.Typography(
    displayLarge = TextStyle(fontSize = 34.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFamily, letterSpacing = (-0.4).sp),
    displayMedium = TextStyle(fontSize = 30.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFamily, letterSpacing = (-0.3).sp),
    headlineLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfitFamily, letterSpacing = 0.sp),
    headlineMedium = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfitFamily),
    titleLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfitFamily, letterSpacing = 0.15.sp),
    titleMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = outfitFamily, letterSpacing = 0.1.sp),
    bodyLarge = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal, fontFamily = outfitFamily, letterSpacing = 0.15.sp),
    bodyMedium = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal, fontFamily = outfitFamily),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = outfitFamily, letterSpacing = 0.2.sp),
    labelMedium = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = outfitFamily, letterSpacing = 0.4.sp),
)

/**
 * Composables called inside content see LumenScheme and LumenTypography through MaterialTheme, and
 * take textPrimary as their default content color.
 */
@Composable
fun LumenTheme(content: @Composable () -> Unit) {
    // The Surface is nested inside MaterialTheme so the content under it already has the custom
    // scheme and typography in scope.
    MaterialTheme(
        colorScheme = LumenScheme,
        typography = LumenTypography,
    ) {
        // fillMaxSize paints the background over the whole screen even when content is smaller,
        // and the explicit colors fix the background and text color instead of the surface
        // defaults.
        Surface(
            modifier = Modifier.fillMaxSize(),
            colors = androidx.tv.material3.SurfaceDefaults.colors(
                containerColor = LumenColors.background,
                contentColor = LumenColors.textPrimary,
            ),
        ) {
            // content is drawn on top of the filled surface and inherits its textPrimary content
            // color.
            content()
        }
    }
}
