/*
 * Immutable record of one catalog title; as a data class it compares by value, and every field
 * except id and title has a default, so partial listings still construct.
 */
package tv.lumen.browse.data

data class CatalogItem(
    val id: String,
    val title: String,
    val rating: String = "",
    val runtime: String = "",
    val year: String = "",
    val releaseDate: String = "",
    val genres: String = "",
    val synopsis: String = "",
    val quality: String = "",
    val country: String = "",
    val production: String = "",
    val tone: Long = 0xFF1A1A1A,
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val slug: String = "",
    val subjectId: String = "",
    val subjectType: Int = 0,
    val detailed: Boolean = false,
    val originalLanguage: String = ""
)
