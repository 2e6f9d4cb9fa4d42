package tv.lumen.browse.ui.player

import androidx.compose.ui.graphics.Color

/** Lambda body: `{ onAppearance(appearance.copy(textColor = color)) }`. */
internal class SubColorClick(
    private val onAppearance: (SubAppearance) -> Unit,
    private val appearance: SubAppearance,
    private val color: Color,
) : () -> Unit {
    /**
     * Only textColor changes; every other field comes from the captured appearance.
     */
    override fun invoke() = onAppearance(appearance.copy(textColor = color))
}
