/*
 * Wraps artwork URLs in wsrv.nl resize requests sized for posters, circles and backdrops, with the
 * source URL encoded as a query parameter.
 */
package tv.lumen.browse.data

import java.net.URLEncoder

/**
 * Resizes remote artwork via wsrv.nl.
 */
object ImageUrls {
    fun poster(url: String): String = resize(url, width = 176, height = 264, cover = true)

    fun circle(url: String): String {
        // TMDB w185 images are loaded directly without resizing.
        if (url.contains("image.tmdb.org/t/p/w185", ignoreCase = true)) return url
        return resize(url, width = 104, height = 104, cover = true)
    }

    fun backdrop(url: String): String = resize(url, width = 1280, height = 720, cover = false)

    private fun resize(url: String, width: Int, height: Int, cover: Boolean): String {
        // Blank URLs and URLs already pointing at wsrv.nl come back unchanged, so a URL is never
        // wrapped twice.
        if (url.isBlank() || url.contains("wsrv.nl", ignoreCase = true)) return url
        val encoded = URLEncoder.encode(url, "UTF-8")
        // Cover crops to the exact width and height; otherwise only the width is sent and
        // fit=inside keeps the aspect ratio.
        return if (cover) {
            "https://wsrv.nl/?url=$encoded&w=$width&h=$height&fit=cover&q=70&output=webp"
        } else {
            "https://wsrv.nl/?url=$encoded&w=$width&fit=inside&q=75&output=webp"
        }
    }
}
