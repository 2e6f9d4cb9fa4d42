/*
 * One selectable anime audio option with its mode, label, availability and optional provider.
 */
package tv.lumen.browse.data

data class AnimeAudioTrack(
    val id: String,
    val audioMode: String,
    val label: String,
    val available: Boolean = true,
    val provider: String? = null,
)
