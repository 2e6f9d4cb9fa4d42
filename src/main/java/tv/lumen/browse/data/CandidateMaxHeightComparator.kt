package tv.lumen.browse.data

/**
 * Orders candidates by the tallest of their sources, so a candidate whose best source is lower
 * comes first.
 */
internal class CandidateMaxHeightComparator : Comparator<CatalogRepository.EvaluatedPlaybackCandidate> {
            override fun compare(
                a: CatalogRepository.EvaluatedPlaybackCandidate,
                b: CatalogRepository.EvaluatedPlaybackCandidate
            ): Int {
                val left = maxSourceHeight(a.sources)
                val right = maxSourceHeight(b.sources)
                return compareValues(left, right)
            }
        }
