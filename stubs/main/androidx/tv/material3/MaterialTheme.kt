// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves:
// MaterialTheme, ColorScheme/darkColorScheme, Typography and LocalContentColor, only as far as the app calls them.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * This ColorScheme holds eleven colours; the library's also has others, such as tertiary and
 * error.
 */
class ColorScheme(
    val primary: Color,
    val onPrimary: Color,
    val secondary: Color,
    val onSecondary: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val border: Color,
)

fun darkColorScheme(
    primary: Color = Color(0xFFD0BCFF),
    onPrimary: Color = Color(0xFF381E72),
    secondary: Color = Color(0xFFCCC2DC),
    onSecondary: Color = Color(0xFF332D41),
    background: Color = Color(0xFF1C1B1F),
    onBackground: Color = Color(0xFFE6E1E5),
    surface: Color = Color(0xFF1C1B1F),
    onSurface: Color = Color(0xFFE6E1E5),
    surfaceVariant: Color = Color(0xFF49454F),
    onSurfaceVariant: Color = Color(0xFFCAC4D0),
    border: Color = Color(0xFF938F99),
): ColorScheme = ColorScheme(
    primary, onPrimary, secondary, onSecondary, background, onBackground,
    surface, onSurface, surfaceVariant, onSurfaceVariant, border,
)

/**
 * Ten styles only; the library's Typography also has the small ones, such as displaySmall and
 * bodySmall.
 */
class Typography(
    val displayLarge: TextStyle = TextStyle(fontSize = 57.sp, lineHeight = 64.sp),
    val displayMedium: TextStyle = TextStyle(fontSize = 45.sp, lineHeight = 52.sp),
    val headlineLarge: TextStyle = TextStyle(fontSize = 32.sp, lineHeight = 40.sp),
    val headlineMedium: TextStyle = TextStyle(fontSize = 28.sp, lineHeight = 36.sp),
    val titleLarge: TextStyle = TextStyle(fontSize = 22.sp, lineHeight = 28.sp),
    val titleMedium: TextStyle = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    val bodyLarge: TextStyle = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    val bodyMedium: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    val labelLarge: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    val labelMedium: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
)

/** Colour for text and icons that set none; Surface provides its content colour here. */
val LocalContentColor = compositionLocalOf { Color.Black }

internal val LocalColorScheme = staticCompositionLocalOf { darkColorScheme() }
internal val LocalTypography = staticCompositionLocalOf { Typography() }
internal val LocalTextStyle = compositionLocalOf { TextStyle.Default }

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = LocalColorScheme.current
    val typography: Typography
        @Composable @ReadOnlyComposable get() = LocalTypography.current
}

/**
 * Takes no shapes argument, unlike the library's MaterialTheme.
 */
@Composable
fun MaterialTheme(
    colorScheme: ColorScheme = MaterialTheme.colorScheme,
    typography: Typography = MaterialTheme.typography,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalColorScheme provides colorScheme,
        LocalTypography provides typography,
        LocalTextStyle provides typography.bodyLarge,
        LocalContentColor provides colorScheme.onSurface,
        content = content,
    )
}
