package tv.lumen.browse.ui.player

/** Lambda body: `{ onAppearance(appearance.copy(textSp = sp)) }`. */
internal class FontSizeClick(
    private val onAppearance: (SubAppearance) -> Unit,
    private val appearance: SubAppearance,
    private val sp: Int,
) : () -> Unit {
    /**
     * Only textSp changes; other fields come from the captured appearance.
     */
    override fun invoke() = onAppearance(appearance.copy(textSp = sp))
}
