/*
 * Holds one anime's AniList details; AnivexaMapper reads its titles, format, episode count and
 * synonyms.
 */
package tv.lumen.browse.data.anivexa.engine

data class AnivexaMedia(
    val id: Int,
    val idMal: Int?,
    val titleEnglish: String?,
    val titleRomaji: String?,
    val titleNative: String?,
    val status: String,
    val format: String?,
    val episodes: Int?,
    val seasonYear: Int?,
    val synonyms: List<String>,
)
