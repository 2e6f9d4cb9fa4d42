package tv.lumen.browse.data.vidspark

/**
 * UPGRADED selection order: descending by the entry's Long value.
 */
internal val upgradedMovieOrder =
    compareByDescending<Map.Entry<Int, Long>> { it.value }
