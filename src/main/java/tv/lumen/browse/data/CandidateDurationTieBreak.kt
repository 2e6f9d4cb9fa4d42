/*
 * Extends another candidate comparator so that its ties are broken by whether each candidate has a
 * positive duration.
 */
package tv.lumen.browse.data

internal class CandidateDurationTieBreak(
            private val previous: Comparator<CatalogRepository.EvaluatedPlaybackCandidate>,
            private val checkDuration: Boolean
        ) : Comparator<CatalogRepository.EvaluatedPlaybackCandidate> {
            override fun compare(
                a: CatalogRepository.EvaluatedPlaybackCandidate,
                b: CatalogRepository.EvaluatedPlaybackCandidate
            ): Int {
                val compare = previous.compare(a, b)
                if (compare != 0) return compare

                // With checkDuration off, both keys are false and ties stay equal; otherwise false
                // sorts before true, so a candidate with durationSeconds above zero sorts after
                // one without.
                return compareValues(
                    if (checkDuration) a.durationSeconds > 0 else false,
                    if (checkDuration) b.durationSeconds > 0 else false
                )
            }
        }
