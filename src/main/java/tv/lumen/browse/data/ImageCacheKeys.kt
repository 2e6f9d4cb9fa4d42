/*
 * Builds cache keys by appending the thumbnail size that ImageUrls requests to the source URL.
 */
package tv.lumen.browse.data

/** Cache keys for downscaled thumbnails. */
object ImageCacheKeys {
    const val PosterW = 176
    const val PosterH = 264
    const val CircleW = 104
    const val CircleH = 104
    const val BackdropW = 1280
    const val BackdropH = 720

    /**
     * For example, "a.jpg" becomes "a.jpg_176x264".
     */
    fun poster(url: String) = "${url}_${PosterW}x$PosterH"

    fun circle(url: String) = "${url}_${CircleW}x$CircleH"

    fun backdrop(url: String) = "${url}_${BackdropW}x$BackdropH"
}
