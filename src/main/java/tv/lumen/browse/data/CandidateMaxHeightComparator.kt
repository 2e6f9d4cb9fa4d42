/*
 * Compares playback candidates by the greatest source height in each one's source list, so an
 * ascending sort puts the candidate with the tallest source last.
 */
package tv.lumen.browse.data

internal class CandidateMaxHeightComparator : Comparator<CatalogRepository.EvaluatedPlaybackCandidate> {
            override fun compare(
                a: CatalogRepository.EvaluatedPlaybackCandidate,
                b: CatalogRepository.EvaluatedPlaybackCandidate
            ): Int {
                val left = a.sources.maxSourceHeight()
                val right = b.sources.maxSourceHeight()
                return compareValues(left, right)
            }
        }
