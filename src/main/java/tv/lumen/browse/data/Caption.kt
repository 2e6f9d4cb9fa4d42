/*
 * Holds one caption track's language, label, URL and optional request headers.
 */
package tv.lumen.browse.data

data class Caption(
    val id: String,
    val language: String,
    val label: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
)
