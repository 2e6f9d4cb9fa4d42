package tv.lumen.browse.data

/** One season + its episodes (TV wrapper). */
data class SeasonItem(val number: Int, val episodes: List<EpisodeItem>)
