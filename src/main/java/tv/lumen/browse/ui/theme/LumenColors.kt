package tv.lumen.browse.ui.theme

import androidx.compose.ui.graphics.Color

/** App palette — one value per color, used directly in composables. */
object LumenColors {
    // Surfaces
    val background = Color(0xFF121318)
    /**
     * Values are 0xAARRGGBB; a leading FF means fully opaque.
     */
    val surface = Color(0xFF171717)
    val surfaceRaised = Color(0xFF202020)
    val rail = Color(0xFF1A1B22)

    // Scrims
    val scrim = Color(0x80121318) // background at 0.5 alpha
    // Lime + content
    val lime = Color(0xFFDCFC35)
    val limeDim = Color(0xFFB8D42A)
    val onLime = Color(0xFF14180A) // text on lime fills

    val textPrimary = Color(0xFFFFFFFF)
    /**
     * Text grays step down from white: 0xB8, then 0x8A per channel.
     */
    val textSecondary = Color(0xFFB8B8B8)
    val textMuted = Color(0xFF8A8A8A)

    // On-screen keyboard
    val keyFill = Color(0xFF3B3D4A)
    /**
     * Action keys are lighter than plain keys (0x54 against 0x3B per channel).
     */
    val keyActionFill = Color(0xFF54576A)
    val keyLine = Color(0xFF454545)
    val keyboardPanel = Color(0xFF2B2D37)

    // Skeleton rest/bright
    val skeleton = Color(0xFF343434)
    val skeletonBright = Color(0xFF424242)

    // Translucent focus pill and badge stroke
    val focusPill = Color(0x33FFFFFF)
    /**
     * Fully opaque, unlike focusPill, which is white at 0x33 alpha (about 20%).
     */
    val focusOutline = Color(0xFFFFFFFF) // white focus outline
    val badgeStroke = Color(0xCCFFFFFF) // white @ 80%

    // Hero veil
    val heroVeil = Color(0xD9121318)
}
