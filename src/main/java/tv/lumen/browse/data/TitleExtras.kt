package tv.lumen.browse.data

/**
 * Per-title extras: cast, seasons and resume position. `durationSeconds` is
 * kept as raw seconds so a progress fraction can be computed from
 * `resumeSeconds`.
 */
data class TitleExtras(
    val cast: List<CastMember> = emptyList(),
    val seasons: List<SeasonItem> = emptyList(),
    val resumeSeconds: Int? = null,
    val durationSeconds: Int = 0,
)
