/*
 * Describes one playable stream and derives its menu text: a nonblank explicit label wins,
 * otherwise adaptive streams read Auto and others are named by height tier, falling back to the
 * format.
 */
package tv.lumen.browse.data

data class PlaybackSource(
    val url: String,
    val format: String,
    val height: Int,
    val codec: String,
    val durationSeconds: Int,
    val streamId: String,
    val headers: Map<String, String> = emptyMap(),
    val provider: String = ProviderMovieBox,
    val adaptive: Boolean? = null,
    val menuLabel: String? = null,
) {
    /**
     * An explicit adaptive flag overrides the case-insensitive DASH/HLS format check.
     */
    val isAdaptive: Boolean
        get() = adaptive ?: (format.equals("DASH", true) || format.equals("HLS", true))
    val label: String
        get() = menuLabel?.takeIf { it.isNotBlank() } ?: qualityMenuLabel()

    fun qualityMenuLabel(): String = when {
        isAdaptive -> "Auto"
        height >= 1080 -> "FHD 1080p"
        height >= 720 -> "HD 720p"
        height >= 480 -> "SD 480p"
        height >= 360 -> "SD 360p"
        height > 0 -> "LD ${height}p"
        else -> format
    }
}
