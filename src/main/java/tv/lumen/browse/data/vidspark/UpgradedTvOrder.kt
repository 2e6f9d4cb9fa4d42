package tv.lumen.browse.data.vidspark

/**
 * UPGRADED (TV) selection order: descending by the entry's Long value — same
 * rule as the movies Upgraded row.
 */
internal val upgradedTvOrder =
    compareByDescending<Map.Entry<Int, Long>> { it.value }
