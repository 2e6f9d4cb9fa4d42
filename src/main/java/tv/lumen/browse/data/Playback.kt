/*
 * Names the anime audio and stream provider keys, ranks providers, and normalizes stream heights
 * and quality entries for the quality menu.
 */
package tv.lumen.browse.data

const val AnimeAudioSub = "sub"
const val AnimeAudioDub = "dub"

const val ProviderMovieBox = "moviebox"
const val ProviderVidrock = "vidrock"
const val ProviderVidUp = "vidup"
const val ProviderVixSrc = "vixsrc"
const val ProviderCineby = "cineby"
const val ProviderAnivexa = "anivexa"
const val ProviderMoviesApi = "moviesapi"
const val ProviderVidspark = "vidspark"
const val ProviderVidCore = "vidcore"

/**
 * Unknown providers rank 0; ranks don't follow declaration order, e.g. vidspark 500 beats
 * moviesapi 450.
 */
fun providerPreferenceRank(provider: String): Int = when (provider) {
    ProviderVidUp -> 600
    ProviderVidCore -> 550
    ProviderMoviesApi -> 450
    ProviderVidspark -> 500
    ProviderCineby -> 300
    ProviderVixSrc -> 180
    ProviderVidrock -> 200
    ProviderMovieBox -> 30
    ProviderAnivexa -> 20
    else -> 0
}

fun List<PlaybackSource>.maxSourceHeight(): Int = maxOfOrNull { it.height } ?: 0

fun normalizeStreamResolution(width: Int?, rawHeight: Int?): Int? {
    val h = rawHeight?.takeIf { it > 0 } ?: return null
    val w = width ?: 0
    // A null or non-positive height gives null; above 2000 wide or 1100 tall the raw height stays,
    // else either side picks a tier, e.g. 1280x536 gives 720.
    if (w > 2000 || h > 1100) return h
    return when {
        w >= 1900 || h >= 1000 -> 1080
        w >= 1200 || h >= 700 -> 720
        w >= 800 || h >= 450 -> 480
        w >= 600 || h >= 340 -> 360
        else -> h
    }
}

/**
 * Keeps first-seen label order; a later source replaces an earlier one only when strictly taller.
 */
fun List<PlaybackSource>.withoutDuplicateQualities(): List<PlaybackSource> {
    if (size <= 1) return this
    val bestByLabel = LinkedHashMap<String, PlaybackSource>()
    for (s in this) {
        val label = s.qualityMenuLabel()
        val prev = bestByLabel[label]
        if (prev == null || s.height > prev.height) bestByLabel[label] = s
    }
    return bestByLabel.values.toList()
}
