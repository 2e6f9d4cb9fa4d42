package tv.lumen.browse.data.vidspark

/** Trending AVAILABLE selection order: best quality first. */
internal val trendingMovieOrder = compareByDescending<Map.Entry<*, String>> {
    // A higher rank sorts first; equal ranks compare as ties.
    VidsparkIndex.qualityRank(it.value)
}
