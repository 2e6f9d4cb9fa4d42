package tv.lumen.browse.ui.player

class CaptionsSheetItems482ContentType(
    private val items: List<Pair<Float, Int>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only so a bad index still throws; every row shares null.
        items[index]
        return null
    }
}
